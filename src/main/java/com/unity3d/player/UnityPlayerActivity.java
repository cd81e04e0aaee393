package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The game's launcher activity: it hosts the Unity player and creates the WeChat API object that
 * WXPayEntryActivity hands WeChat's responses to.
 */
public class UnityPlayerActivity extends Activity {
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    private static IWXAPI wxApi;

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID);
    }

    public static IWXAPI getWxApi() {
        return wxApi;
    }
}
