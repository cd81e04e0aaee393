/*
 * Checks the activity that receives WeChat's responses. It answers type-5 responses by error code
 * and then finishes, leaves other types open, and finishes at once when the game activity has not
 * created the API object. Responses are built as intents carrying the SDK's type, code and message
 * extras.
 */
package com.jalvaza.cn.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.unity3d.player.TestHost;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    @Before
    public void setUp() throws Exception {
        // Clears the static API object so each test decides whether the game activity has run.
        TestHost.reset(UnityPlayerActivity.class);
    }

    private static Activity launchWith(int type, int errCode, String errStr) {
        Intent response = new Intent()
                .putExtra(BaseResp.EXTRA_TYPE, type)
                .putExtra(BaseResp.EXTRA_ERR_CODE, errCode)
                .putExtra(BaseResp.EXTRA_ERR_STR, errStr);
        // Only create runs, so isFinishing shows whether onCreate itself called finish.
        return Robolectric.buildActivity(WXPayEntryActivity.class, response).create().get();
    }

    @Test
    public void theGameActivityStartsTheEngineAndTheWeChatApi() {
        Activity game = TestHost.startGame();
        assertSame(game, UnityPlayer.currentActivity);
        assertNotNull(UnityPlayerActivity.getWxApi());
    }

    @Test
    public void payResultsAreAnsweredAndCloseTheActivity() {
        TestHost.startGame();
        // Code 0 sends one broadcast restricted to the app's own package, with the success text as
        // its action.
        Activity paid = launchWith(5, 0, null);
        assertTrue(paid.isFinishing());
        List<Intent> broadcasts = shadowOf(paid.getApplication()).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals("支付成功", broadcasts.get(0).getAction());
        assertEquals(paid.getPackageName(), broadcasts.get(0).getPackage());

        // Code -2 shows the cancel toast and -1 the failure toast ending with the response's
        // message; both close the activity and add no broadcast.
        assertTrue(launchWith(5, -2, null).isFinishing());
        assertEquals("您已取消支付", ShadowToast.getTextOfLatestToast());
        assertTrue(launchWith(5, -1, "签名错误").isFinishing());
        assertEquals("支付失败：签名错误", ShadowToast.getTextOfLatestToast());

        // A type-1 response is not answered: the activity stays open and the broadcast count stays
        // at one.
        assertFalse(launchWith(1, 0, null).isFinishing());
        assertEquals(1, shadowOf(paid.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void withoutTheApiObjectItClosesAtOnce() {
        // No game activity ran, so getWxApi is null; the entry closes and sends nothing even for a
        // success.
        Activity entry = launchWith(5, 0, null);
        assertTrue(entry.isFinishing());
        assertTrue(shadowOf(entry.getApplication()).getBroadcastIntents().isEmpty());
    }
}
