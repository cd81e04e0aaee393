// Stand-in for the WeChat OpenSDK's API object (WeChat can't be had here).
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
