package com.privenex.cursorcontrol.pro;

import android.app.Activity;

import com.privenex.cursorcontrol.App;
import com.privenex.cursorcontrol.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.tafbilling.BillingClient;

/**
 * Buys the pro version through the billing client and stores the upgrade when it is paid.
 */
public class Upgrader {

    public static String TAG = Upgrader.class.getSimpleName();

    public static final String PRO_SKU = "pro";

    private Activity mActivity;
    private BillingClient mBillingClient;

    public Upgrader(Activity activity) {
        mActivity = activity;
        mBillingClient = new BillingClient(activity);
    }

    /**
     * Only a paid purchase turns pro on; anything else shows the not-purchased message.
     */
    public void upgrade() {
        LogHelper.log(TAG, "upgrade");
        boolean paid = false;
        try {
            paid = mBillingClient.purchase(PRO_SKU);
        } catch (Exception e) {
            LogHelper.logx(TAG, e);
        }

        if (paid) {
            App.settings().setIsAppUpgraded(true);
            ProHelper.applyProState(true);
        } else {
            MsgHelper.toast(mActivity, mActivity.getString(R.string.pro_msg_notPurchased));
        }
    }

    public void release() {
        if (mBillingClient != null) {
            mBillingClient.release();
        }
    }
}
