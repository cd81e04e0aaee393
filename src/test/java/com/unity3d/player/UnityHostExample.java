/*
 * Runs every bridge in one session, in the order a game would reach them, and prints each answer
 * instead of asserting it. The three ad networks start together, and each ad is played to its end
 * before a six-minute background stay tests reloading on return. OAID, the network monitor, Alipay
 * and WeChat's payment answers follow. No static state is reset, so whatever earlier tests in the
 * same run left behind can show in the output.
 */
package com.unity3d.player;

import static com.unity3d.player.TestHost.idle;
import static com.unity3d.player.TestHost.idleFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.ixvedor.OaidHelper;
import com.jalvaza.ads.DirichletAdsHelper;
import com.jalvaza.ads.GDTAdsHelper;
import com.jalvaza.ads.csjAdsHelper;
import com.jalvaza.cn.alipay.AlipayUtil;
import com.jalvaza.cn.wxapi.WXPayEntryActivity;
import com.jalvaza.network.UnityNetworkMonitor;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

/**
 * The start: Android launches the game activity, then this plays the C# side, calling each part's
 * entry points as the game's scripts would and running the frames in between. Unity's messages
 * print as "UnitySendMessage object.method(text)", the other answers as "[game] ...".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static void say(String text) {
        System.out.println("[game] " + text);
    }

    @Test
    public void playTheGame() throws Exception {
        // The process lifecycle owner is created before the activity, as in
        // AdLifecycleManagerTest, so the background stay below is seen.
        Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer.class).create();
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Activity activity = game.get();
        say("the engine's activity is the game activity: " + (UnityPlayer.currentActivity == activity)
                + ", WeChat API: " + (UnityPlayerActivity.getWxApi() != null));

        say("start the three ad networks");
        csjAdsHelper.InitAds();
        GDTAdsHelper.InitAds();
        DirichletAdsHelper.InitAds();
        // One second of looper time covers the 300 ms after init that the tests wait for a load.
        idleFor(1_000);
        say("HaveAds: CSJ " + csjAdsHelper.HaveAds() + ", GDT " + GDTAdsHelper.HaveAds()
                + ", Dirichlet " + DirichletAdsHelper.HaveAds());
        say("play each ad to its end");
        csjAdsHelper.DoPlayCSJAds();
        // Each play gets 20 seconds of looper time to end and reload before the next play starts.
        idleFor(20_000);
        GDTAdsHelper.DoPlayGDTAds();
        idleFor(20_000);
        DirichletAdsHelper.DoPlayDirichletAds();
        idleFor(20_000);
        // GDT's check requests nothing while it holds a valid ad.
        GDTAdsHelper.CheckAndReloadIfNeeded();
        DirichletAdsHelper.CheckAndReloadIfNeeded();
        idle();

        say("the game goes to the background for 6 minutes");
        // Six minutes is past the five-minute threshold AdLifecycleManagerTest checks, so the
        // return reloads GDT and Dirichlet ads.
        game.pause().stop();
        idleFor(6 * 60_000);
        game.restart().resume();
        idleFor(1_000);

        say("OAID");
        // A property already set for the run is kept, so the run can print a chosen OAID.
        if (System.getProperty(MdidSdkHelper.OAID_PROPERTY) == null) {
            System.setProperty(MdidSdkHelper.OAID_PROPERTY, "example-device-oaid");
        }
        // Prints empty first unless an OAID was saved earlier; after idle, the SDK's answer is
        // printed.
        say("getOAID() = \"" + OaidHelper.getOAID() + "\"");
        idle();
        say("getOAID() = \"" + OaidHelper.getOAID() + "\"");

        say("network monitor");
        // A null method name sends to the default change method; shutdown then unregisters the
        // callback.
        UnityNetworkMonitor.init(activity, "NetworkManager", null);
        idle();
        UnityNetworkMonitor.shutdown();

        say("Alipay");
        // The latch ends the frame loop once any listener method answers, or after 500 frames of
        // 10 ms.
        CountDownLatch answered = new CountDownLatch(1);
        AlipayUtil.AlipayResultListener listener = new AlipayUtil.AlipayResultListener() {
            @Override public void onPaySuccess() { say("onPaySuccess"); answered.countDown(); }
            @Override public void onPayWaiting() { say("onPayWaiting"); answered.countDown(); }
            @Override public void onPayFailed(String errorMsg) { say("onPayFailed: " + errorMsg); answered.countDown(); }
            @Override public void onPayCancel() { say("onPayCancel"); answered.countDown(); }
        };
        AlipayUtil.pay(activity, "app_id=YOUR_APP_ID&biz_content={\"total_amount\":\"6.00\"}", listener);
        for (int frame = 0; frame < 500 && answered.getCount() > 0; frame++) {
            Thread.sleep(10);
            idle();
        }
        // The market URL is read back from the activity's shadow, since Robolectric records the
        // intent without opening anything.
        say("isAlipayInstalled: " + AlipayUtil.isAlipayInstalled(activity));
        AlipayUtil.gotoAlipayMarket(activity);
        say("opened: " + shadowOf(activity).getNextStartedActivity().getDataString());

        say("WeChat Pay answers a payment");
        // A success, then a cancel; the broadcast count is the application's running total, so it
        // reads one for both.
        for (int errCode : new int[] {0, -2}) {
            Intent response = new Intent().putExtra(BaseResp.EXTRA_TYPE, 5).putExtra(BaseResp.EXTRA_ERR_CODE, errCode);
            Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class, response).create().get();
            say("errCode " + errCode + ": closed " + entry.isFinishing() + ", toast " + ShadowToast.getTextOfLatestToast()
                    + ", broadcasts " + shadowOf(entry.getApplication()).getBroadcastIntents().size());
        }
    }
}
