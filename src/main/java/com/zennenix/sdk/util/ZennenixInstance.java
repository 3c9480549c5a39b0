package com.zennenix.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.zennenix.sdk.model.ZennenixAPIParams;
import com.zennenix.sdk.model.ZennenixInitModel;

/**
 * Holds, for the process, the start params the host app gave and the last init answer.
 */
public class ZennenixInstance {

    private static ZennenixInstance instance;

    private Context mContext;
    private ZennenixAPIParams mParams;
    private ZennenixInitModel mInitParams;

    private ZennenixInstance() {}

    public static synchronized ZennenixInstance sharedInstance() {
        if (instance == null) {
            instance = new ZennenixInstance();
        }
        return instance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * A start intent from ZennenixIntent.Builder replaces the params. An intent without them, such
     * as the restart alarm's, keeps the params given last.
     */
    public void setIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("APIUser")) {
            mParams = new ZennenixAPIParams(extras);
        }
    }

    public ZennenixAPIParams getParams() {
        return mParams;
    }

    /**
     * When no init answer is held, the one that Zennenix saved under ZENNENIX_INIT_MODEL is read
     * back.
     */
    public ZennenixInitModel getInitParams() {
        if (mInitParams == null && mContext != null) {
            String initSave = mContext.getSharedPreferences(ZennenixConstant.ZENNENIX_SHARED_PARAMS, Context.MODE_PRIVATE)
                    .getString(ZennenixConstant.ZENNENIX_INIT_MODEL, null);
            if (initSave != null) {
                mInitParams = new Gson().fromJson(initSave, ZennenixInitModel.class);
            }
        }
        return mInitParams;
    }

    public void setInitParams(ZennenixInitModel initParams) {
        mInitParams = initParams;
    }
}
