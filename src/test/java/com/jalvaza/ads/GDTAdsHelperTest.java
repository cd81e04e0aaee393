/*
 * Drives GDTAdsHelper through SDK stubs that count loads and hold pending callbacks. It checks the
 * play and reload cycle, that CheckAndReloadIfNeeded leaves a valid ad alone and loads when none
 * is valid, that a close before the reward is a skip, and that a load error is forwarded and frees
 * the load guard.
 */
package com.jalvaza.ads;

import static com.unity3d.player.TestHost.count;
import static com.unity3d.player.TestHost.idle;
import static com.unity3d.player.TestHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;
import com.unity3d.player.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GDTAdsHelperTest {
    @Before
    public void setUp() throws Exception {
        TestHost.reset(GDTAdsHelper.class, GDTAdSdk.class, RewardVideoAD.class);
        TestHost.startGame();
    }

    private static void initAndLoad() {
        GDTAdsHelper.InitAds();
        idle();
        idleFor(300);
    }

    @Test
    public void initLoadsAnAdThatPlaysForTheRewardAndTheNextLoads() {
        initAndLoad();
        // One load yields two loaded messages, so the count is 2 while loads is still 1; the check
        // requests nothing while the ad is valid.
        assertEquals(2, count("AdmobManager.onGDTAdLoaded()"));
        GDTAdsHelper.CheckAndReloadIfNeeded();
        assertEquals(1, RewardVideoAD.loads.get());

        GDTAdsHelper.DoPlayGDTAds();
        // Playing to the end grants the reward and makes load two, whose two loaded messages bring
        // the total to 4.
        idleFor(RewardVideoAD.VIDEO_MS);
        idle();
        assertEquals(1, count("AdmobManager.GDTDoGainEarn()"));
        assertEquals(0, count("AdmobManager.GDTSkipAd(Skip Video)"));
        assertEquals(2, RewardVideoAD.loads.get());
        assertEquals(4, count("AdmobManager.onGDTAdLoaded()"));
    }

    @Test
    public void closeWithoutRewardIsASkipAndLoadsTheNext() {
        initAndLoad();
        GDTAdsHelper.DoPlayGDTAds();
        idle();
        RewardVideoAD.pendingShow.getAndSet(null).onADClose();
        assertEquals(1, count("AdmobManager.GDTSkipAd(Skip Video)"));
        assertEquals(0, count("AdmobManager.GDTDoGainEarn()"));
        assertEquals(2, RewardVideoAD.loads.get());
    }

    @Test
    public void playOrCheckWithoutAValidAdLoads() {
        // With no ad, play fails and requests a load.
        GDTAdsHelper.DoPlayGDTAds();
        assertEquals(1, count("AdmobManager.GDTFailEarn()"));
        assertEquals(1, RewardVideoAD.loads.get());

        idle();
        // Across a second play and a check, only one more load is requested, ending at two.
        GDTAdsHelper.DoPlayGDTAds();
        idle();
        GDTAdsHelper.CheckAndReloadIfNeeded();
        assertEquals(2, RewardVideoAD.loads.get());
    }

    @Test
    public void loadErrorIsReportedAndReleasesTheLoadLock() {
        GDTAdsHelper.LoadAds();
        GDTAdsHelper.LoadAds();
        assertEquals(1, RewardVideoAD.loads.get());

        // The stub's error is forwarded as code and message; HaveAds stays false, and the freed
        // guard lets the next LoadAds make a load that succeeds on idle.
        RewardVideoAD.pendingLoad.getAndSet(null).onError(new AdError(5004, "no ad"));
        idle();
        assertEquals(1, count("AdmobManager.onGDTAdFailedToLoad(code=5004 msg=no ad)"));
        assertFalse(GDTAdsHelper.HaveAds());
        GDTAdsHelper.LoadAds();
        assertEquals(2, RewardVideoAD.loads.get());
        idle();
        assertTrue(GDTAdsHelper.HaveAds());
    }
}
