/*
 * Checks AlipayUtil against a payment-task stub. Each result status maps to one listener call
 * delivered on the calling looper, and an empty order string fails with a message. The install
 * check follows the package manager, and the market link is opened, with a toast shown when no
 * activity can take it.
 */
package com.jalvaza.cn.alipay;

import static com.unity3d.player.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.alipay.sdk.app.PayTask;
import com.unity3d.player.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AlipayUtilTest {
    /**
     * Copy-on-write, so the polling loop can read the list while answers are added.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    /** Each payment gets an inline listener that nothing else holds, collected while it waits. */
    private String pay(Activity activity, String orderInfo) throws InterruptedException {
        answers.clear();
        AlipayUtil.pay(activity, orderInfo, new AlipayUtil.AlipayResultListener() {
            @Override public void onPaySuccess() { answers.add("success"); }
            @Override public void onPayWaiting() { answers.add("waiting"); }
            @Override public void onPayFailed(String errorMsg) { answers.add("failed: " + errorMsg); }
            @Override public void onPayCancel() { answers.add("cancel"); }
        });
        // Up to 500 rounds of 10 ms: each forces garbage collection, so a listener held only
        // weakly would be lost, and idles the main looper so an answer posted there is delivered.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            System.gc();
            Thread.sleep(10);
            idle();
        }
        // Throws if no answer came within the rounds.
        return answers.get(0);
    }

    @Test
    public void payAnswersEachStatusOnTheCallersLooper() throws Exception {
        Activity activity = TestHost.startGame();
        // With no status prepared, the expected answer is a cancel.
        assertEquals("cancel", pay(activity, "app_id=1&biz_content=order"));
        assertEquals("failed: 订单信息为空", pay(activity, ""));
        // answerNextPayWith sets the status of the next payment: 9000 gives success and 8000 gives
        // waiting.
        PayTask.answerNextPayWith("9000", "paid");
        assertEquals("success", pay(activity, "app_id=1&biz_content=order"));
        PayTask.answerNextPayWith("8000", "confirming");
        assertEquals("waiting", pay(activity, "app_id=1&biz_content=order"));
    }

    @Test
    public void installCheckAndTheWayToAlipay() {
        Application app = RuntimeEnvironment.getApplication();
        // Alipay counts as installed once its package is known to the package manager.
        assertFalse(AlipayUtil.isAlipayInstalled(app));
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(app.getPackageManager()).installPackage(alipay);
        assertTrue(AlipayUtil.isAlipayInstalled(app));

        AlipayUtil.gotoAlipayMarket(app);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.eg.android.AlipayGphone", market.getDataString());

        // With activity checks on, the market intent has no handler, so the helper shows its toast
        // instead.
        shadowOf(app).checkActivities(true);
        AlipayUtil.gotoAlipayMarket(app);
        assertEquals("无法跳转到支付宝", ShadowToast.getTextOfLatestToast());
    }
}
