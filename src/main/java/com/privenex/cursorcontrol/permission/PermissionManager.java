/*
 * Checks whether the app may draw overlays, and builds the dialog that asks the user to enable
 * accessibility access. The overlay check asks the system only on Marshmallow and later and
 * reports true on older releases. The accessibility request passes a message, a button label and a
 * settings-opening callback to the general dialog builder. That builder returns the dialog without
 * showing it, so the caller must call show().
 */
package com.privenex.cursorcontrol.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.method.ScrollingMovementMethod;
import android.widget.Scroller;
import android.widget.TextView;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.R;
import com.privenex.taflib.helpers.AccessibilityHelper;
import com.privenex.taflib.helpers.ApiHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ThemeHelper;

public class PermissionManager {
    public static String TAG = PermissionManager.class.getSimpleName();

    /*************************************************************
     * Overlay
     ************************************************************/
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasOverlayPermission() {
        // Settings.canDrawOverlays exists only from API 23, hence this guard together with
        // @TargetApi; below that level there is no runtime check, so true is returned.
        if (ApiHelper.isFromMarshmallow()) {
            return Settings.canDrawOverlays(App.getContext());
        }
        return true;
    }
    /*************************************************************
     * Accessibility
     ************************************************************/

    public static AppCompatDialog createRequestAccessibilityPermissionDialog(Activity activity) {
        return createRequestPermissionDialog(activity,
                R.string.perm_msg_enableAccessibility,
                R.string.perm_action_openSettings, new Runnable() {
                    @Override
                    public void run() {
                        AccessibilityHelper.openAccessibilitySettingsForEnable(App.getContext());
                    }
                });
    }


    public static AppCompatDialog createRequestPermissionDialog(Activity activity,
                                                                int messageId, int positiveMessageId,
                                                                final Runnable callback) {
        // The activity context is used for the views and builder so they take its theme.
        String title = ResHelper.getResString(App.getContext(), R.string.app_name);
        String message = App.getContext().getString(messageId);


        // A plain TextView is the dialog body; with a scroller, a scrollbar and
        // ScrollingMovementMethod, a long message scrolls inside the dialog.
        TextView textView = new TextView(activity);
        Scroller scroller = new Scroller(activity);
        textView.setScroller(scroller);
        textView.setVerticalScrollBarEnabled(true);

        textView.setMovementMethod(new ScrollingMovementMethod());

        // The dialog style is looked up from the customDialog attribute of the activity's theme,
        // so the result depends on that theme.
        int dialogStyle = ThemeHelper.getResourceId(activity, R.attr.customDialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialogStyle);
        builder.setView(textView);

        builder.setIcon(R.mipmap.ic_launcher);

        builder.setTitle(title);
        textView.setText(message);

        // The callback must not be null; it is only invoked on click, so a null would fail when
        // the button is pressed, not here.
        builder.setPositiveButton(positiveMessageId, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.run();
            }
        });

        return builder.create();
    }
}
