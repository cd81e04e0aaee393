/*
 * Entry activity that receives WeChat SDK result intents and passes them to the API object from
 * UnityPlayerActivity.getWxApi(), which calls back onReq or onResp. For responses of type 5,
 * errCode 0 sends a package-scoped broadcast, -2 shows a cancel toast, and any other code shows a
 * failure toast with errStr. The activity then closes without an exit animation.
 */
package com.jalvaza.cn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.unity3d.player.UnityPlayerActivity;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an API object the intent cannot be dispatched, so the activity closes at once.
        if (UnityPlayerActivity.getWxApi() != null) {
            UnityPlayerActivity.getWxApi().handleIntent(getIntent(), this);
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest result intent.
        setIntent(intent);
        if (UnityPlayerActivity.getWxApi() != null) {
            UnityPlayerActivity.getWxApi().handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type leave the activity open. For example, type 5 with errCode -2
        // shows the cancel toast and then finishes.
        if (resp.getType() == 5) {
            switch (resp.errCode) {
                case 0:
                    handlePaySuccess();
                    break;
                case -2:
                    handleUserCancel();
                    break;
                default:
                    handlePayFail(resp.errStr);
                    break;
            }
            finish();
        }
    }

    private void handlePaySuccess() {
        // The action is this literal string, so a receiver must register exactly that action;
        // setPackage limits delivery to this app.
        Intent broadcast = new Intent(
                "支付成功");
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    private void handleUserCancel() {
        Toast.makeText(this, "您已取消支付", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void handlePayFail(String errorStr) {
        Toast.makeText(this, "支付失败：" + errorStr, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public void finish() {
        super.finish();
        // API 5 及以上关闭页面时禁用过渡动画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            overridePendingTransition(0, 0);
        }
    }
}
