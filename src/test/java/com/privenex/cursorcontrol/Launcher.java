/*
 * Runs the app's launcher activity under Robolectric and reports what its main screen shows. It
 * asks the package manager for the launcher activity of this package, builds that activity through
 * its full setup, and waits for the app list to load. It then prints the action bar title, both
 * switches, each visible app row and whether the add button is shown, and renders the window into
 * a PNG. Nothing is asserted: the output goes to standard output and to a file under target.
 */
package com.privenex.cursorcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): Robolectric hosts the app and does the launcher's part only. It resolves the
 * manifest's launcher activity, launches it, prints what the main screen shows and writes a picture
 * of it to target/main-screen.png. Run with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // get(0) takes the first match; if the manifest declared no launcher activity the list
        // would be empty and this would throw.
        ResolveInfo info = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(context, info.activityInfo.name);
        // The class is loaded by the resolved name, so the run follows whichever activity the
        // manifest marks as launcher instead of naming one.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // The list can fill after setup returns; waiting until the adapter count equals the
        // database row count keeps the printout from catching a half-filled list.
        TestUtil.idleUntil(() -> list.getAdapter().getItemCount() == com.privenex.cursorcontrol.db.TargetAppDB.getCount());

        System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle() + " ==");
        printSwitch(activity, R.id.start_server);
        printSwitch(activity, R.id.global_activation);
        System.out.println("Apps (" + list.getAdapter().getItemCount() + "):");
        // getChildCount counts only the rows laid out on screen, so with more apps than fit, fewer
        // names print than the count shown above.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.app_name);
            System.out.println("  " + name.getText());
        }
        View add = activity.findViewById(R.id.add);
        System.out.println("Add button: " + (add.isShown() ? "shown" : "hidden"));

        View root = activity.getWindow().getDecorView();
        // The decor view must already be measured by setup; a zero width or height here would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static void printSwitch(Activity activity, int id) {
        SwitchCompat view = activity.findViewById(id);
        // Hidden switches are still printed, with a prefix, so every call reports a label and an
        // on or off state whatever the visibility.
        System.out.println((view.isShown() ? "" : "(hidden) ") + view.getText() + ": "
                + (view.isChecked() ? "on" : "off"));
    }
}
