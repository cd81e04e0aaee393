/*
 * Drives DirichletAdsHelper through SDK stubs with static counters and pending-callback slots.
 * Besides the load, play and reload cycle, it pins retry timing: a failed init is tried again once
 * after five seconds and then given up, and a failed load is tried again after five seconds. Play
 * without a showable ad fails and requests a load, also when the current activity is finishing,
 * and init without any activity fails before reaching the SDK.
 */
package com.jalvaza.ads;

import static com.unity3d.player.TestHost.count;
import static com.unity3d.player.TestHost.idle;
import static com.unity3d.player.TestHost.idleFor;
import static com.unity3d.player.TestHost.runNextTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.unity3d.player.TestHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirichletAdsHelperTest {
    @Before
    public void setUp() throws Exception {
        TestHost.reset(DirichletAdsHelper.class, DirichletSdk.class, DirichletAdManager.class, DirichletRewardVideoAd.class);
        TestHost.startGame();
    }

    /**
     * Runs the init on the looper, then 300 ms more so the delayed first load can complete.
     */
    private static void initAndLoad() {
        DirichletAdsHelper.InitAds();
        idle();
        idleFor(300);
    }

    @Test
    public void initLoadsAnAdThatPlaysForTheRewardAndTheNextLoads() {
        initAndLoad();
        assertEquals(1, count("AdmobManager.onDirichletAdLoaded()"));
        assertTrue(DirichletAdsHelper.HaveAds());

        DirichletAdsHelper.DoPlayDirichletAds();
        // The ad is taken as soon as play starts, before the video ends.
        assertFalse(DirichletAdsHelper.HaveAds());
        idleFor(DirichletRewardVideoAd.VIDEO_MS);
        idle();
        assertEquals(1, count("AdmobManager.DirichletDoGainEarn()"));
        assertEquals(2, DirichletAdManager.loads.get());
        assertEquals(2, count("AdmobManager.onDirichletAdLoaded()"));
        assertTrue(DirichletAdsHelper.HaveAds());
    }

    @Test
    public void initWithoutAnActivityFails() {
        // Without a current activity the SDK is never initialised, and the failure text names the
        // cause.
        UnityPlayer.currentActivity = null;
        DirichletAdsHelper.InitAds();
        assertEquals(1, count("AdmobManager.onDirichletAdFailedToLoad(init fail: Activity is null)"));
        assertEquals(0, DirichletSdk.inits.get());
    }

    @Test
    public void initFailureIsRetriedOnceFiveSecondsLater() {
        DirichletAdsHelper.InitAds();
        DirichletSdk.pendingInit.getAndSet(null).onInitFail(401, "bad key");
        assertEquals(1, count("AdmobManager.onDirichletAdFailedToLoad(init fail: code=401 msg=bad key)"));
        // At 4,999 ms the retry has not run; runNextTask waits for the delayed retry and runs it,
        // making init two.
        idleFor(4_999);
        assertEquals(1, DirichletSdk.inits.get());
        runNextTask();
        assertEquals(2, DirichletSdk.inits.get());

        // A second failure schedules nothing: a minute later there are still two inits and no load
        // was ever requested.
        DirichletSdk.pendingInit.getAndSet(null).onInitFail(401, "bad key");
        idleFor(60_000);
        assertEquals(2, DirichletSdk.inits.get());
        assertEquals(0, DirichletAdManager.loads.get());
    }

    @Test
    public void loadErrorIsReportedAndLoadsAgainFiveSecondsLater() {
        DirichletAdsHelper.InitAds();
        idle();
        // The init completes on idle, and runNextTask runs the delayed first load, whose callback
        // the stub then holds.
        runNextTask();
        DirichletAdManager.pendingLoad.getAndSet(null).onError(3003, "no fill");
        assertEquals(1, count("AdmobManager.onDirichletAdFailedToLoad(code=3003 msg=no fill)"));
        // The retry comes 5,000 ms after the error: not at 4,999 ms, but after one more
        // millisecond.
        idleFor(4_999);
        assertEquals(1, DirichletAdManager.loads.get());
        idleFor(1);
        assertEquals(2, DirichletAdManager.loads.get());
        assertEquals(1, count("AdmobManager.onDirichletAdLoaded()"));
    }

    @Test
    public void closeWithoutRewardIsASkipAndLoadsTheNext() {
        initAndLoad();
        DirichletAdsHelper.DoPlayDirichletAds();
        idle();
        // Closing before the reward counts as a skip, not a gain, and still requests the next
        // load.
        DirichletRewardVideoAd.pendingShow.getAndSet(null).onAdClose();
        assertEquals(1, count("AdmobManager.DirichletSkipAd(Skip Video)"));
        assertEquals(0, count("AdmobManager.DirichletDoGainEarn()"));
        assertEquals(2, DirichletAdManager.loads.get());
    }

    @Test
    public void playWithoutAShowableAdFailsAndLoads() {
        DirichletAdsHelper.InitAds();
        idle();
        // The first load has not finished yet, so play reports a fail and requests one load.
        DirichletAdsHelper.DoPlayDirichletAds();
        assertEquals(1, count("AdmobManager.DirichletFailEarn()"));
        assertEquals(1, DirichletAdManager.loads.get());

        idle();
        // With the current activity finishing, play fails again, the ad stays unavailable and a
        // second load is requested.
        UnityPlayer.currentActivity.finish();
        DirichletAdsHelper.DoPlayDirichletAds();
        assertEquals(2, count("AdmobManager.DirichletFailEarn()"));
        assertFalse(DirichletAdsHelper.HaveAds());
        assertEquals(2, DirichletAdManager.loads.get());
    }
}
