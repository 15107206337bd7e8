package com.privenex.cursorcontrol.pro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ThemeHelper;

/**
 * The pro state and the alert shown when a free user reaches a pro feature.
 */
public class ProHelper {

    public static String TAG = ProHelper.class.getSimpleName();

    /**
     * Shows the pro feature alert. Its upgrade button runs onUpgrade.
     */
    public static void alertMaxAppsRestriction(Activity activity, final Runnable onUpgrade) {
        LogHelper.log(TAG, "alertMaxAppsRestriction");
        // The dialog style comes from the customDialog theme attribute, so it follows the theme.
        int dialogStyle = ThemeHelper.getResourceId(activity, R.attr.customDialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialogStyle);
        builder.setTitle(R.string.pro_proFeatureDialog_title);
        builder.setMessage(R.string.pro_proFeatureDialog_maxAppsRestrictionMsg);
        builder.setPositiveButton(R.string.pro_action_upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onUpgrade != null)
                    onUpgrade.run();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.create().show();
    }

    public static String getAppTitle(Context context) {
        return context.getString(App.isPro() ? R.string.app_name_pro : R.string.app_name);
    }

    public static void applyProState(boolean isPro) {
        LogHelper.log(TAG, "applyProState " + isPro);
        App.setPro(isPro);
    }
}
