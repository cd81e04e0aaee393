// Stand-in for the WeChat OpenSDK's factory (WeChat can't be had here): its API object reads the
// response that WeChat puts in an intent's extras (BaseResp.EXTRA_TYPE, EXTRA_ERR_CODE and
// EXTRA_ERR_STR) and hands it to the handler; an intent without one is not handled.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return (intent, handler) -> {
            if (intent == null || !intent.hasExtra(BaseResp.EXTRA_TYPE)) {
                return false;
            }
            handler.onResp(new BaseResp(intent.getIntExtra(BaseResp.EXTRA_TYPE, 0),
                    intent.getIntExtra(BaseResp.EXTRA_ERR_CODE, 0),
                    intent.getStringExtra(BaseResp.EXTRA_ERR_STR)));
            return true;
        };
    }
}
