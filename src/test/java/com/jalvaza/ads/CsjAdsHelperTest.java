/*
 * Drives csjAdsHelper through SDK stubs whose static counters and pending-callback slots let a
 * test count load requests and answer them by hand. Tests cover the load, play, reward and reload
 * cycle, play with no ad, the guard that ignores a second load while one is pending, an invalid
 * reward, and a video error. Each test first clears the static state of the helper and the stubs,
 * then starts the game activity.
 */
package com.jalvaza.ads;

import static com.unity3d.player.TestHost.count;
import static com.unity3d.player.TestHost.idle;
import static com.unity3d.player.TestHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.unity3d.player.TestHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CsjAdsHelperTest {
    @Before
    public void setUp() throws Exception {
        // Each class with static state is listed, since one left out would carry its counts or
        // pending callbacks into the next test.
        TestHost.reset(csjAdsHelper.class, TTAdSdk.class, TTAdManager.class, TTRewardVideoAd.class);
        TestHost.startGame();
    }

    /**
     * Runs the posted init work, then 300 ms more of looper time, which the tests rely on for the
     * first load to finish.
     */
    private static void initAndLoad() {
        csjAdsHelper.InitAds();
        idle();
        idleFor(300);
    }

    @Test
    public void initLoadsAnAdThatPlaysForTheRewardAndTheNextLoads() {
        initAndLoad();
        assertEquals(1, count("AdmobManager.onCSJAdLoaded()"));
        assertTrue(csjAdsHelper.HaveAds());

        csjAdsHelper.DoPlayCSJAds();
        // Advances past the stub video's length so it ends and grants the reward; the end also
        // starts the next load, hence two loads and two loaded messages.
        idleFor(TTRewardVideoAd.VIDEO_MS);
        idle();
        assertEquals(1, count("AdmobManager.CSJDoGainEarn()"));
        assertEquals(2, TTAdManager.loads.get());
        assertEquals(2, count("AdmobManager.onCSJAdLoaded()"));
    }

    @Test
    public void playWithoutAnAdLoadsAndFails() {
        // With no ad loaded, play fails at once and requests a load instead.
        csjAdsHelper.DoPlayCSJAds();
        assertEquals(1, count("AdmobManager.CSJFailEarn()"));
        assertEquals(1, TTAdManager.loads.get());
        assertFalse(csjAdsHelper.HaveAds());
    }

    @Test
    public void loadErrorIsReportedAndReleasesTheLoadLock() {
        csjAdsHelper.LoadAds();
        // The second call comes while the first load is pending and is ignored.
        csjAdsHelper.LoadAds();
        assertEquals(1, TTAdManager.loads.get());

        // Failing the held callback forwards the error text and frees the guard, so the next
        // LoadAds makes load two.
        TTAdManager.pendingLoad.getAndSet(null).onError(20001, "no fill");
        assertEquals(1, count("AdmobManager.onCSJAdFailedToLoad(no fill)"));
        csjAdsHelper.LoadAds();
        assertEquals(2, TTAdManager.loads.get());
    }

    @Test
    public void invalidRewardFailsAndCloseRestoresTheVolumeOfTheShowAndDropsTheAd() {
        AudioManager audio = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        initAndLoad();
        // The volume is 5 when the show starts and 1 during it; the test expects 5 after close,
        // the value seen when the show began.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        csjAdsHelper.DoPlayCSJAds();
        idle();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);

        TTRewardVideoAd.RewardAdInteractionListener view = TTRewardVideoAd.pendingShow.getAndSet(null);
        // An invalid reward sends a fail with its reason instead of a gain, and close then drops
        // the ad.
        view.onRewardArrived(false, 0, null);
        view.onAdClose();
        assertEquals(1, count("AdmobManager.CSJFailEarn(Reward invalid)"));
        assertEquals(0, count("AdmobManager.CSJDoGainEarn()"));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(csjAdsHelper.HaveAds());
    }

    @Test
    public void videoErrorDropsTheAdAndLoadsAnother() {
        initAndLoad();
        csjAdsHelper.DoPlayCSJAds();
        idle();
        // A video error is reported as a load failure with empty text, drops the ad and requests a
        // second load.
        TTRewardVideoAd.pendingShow.getAndSet(null).onVideoError();
        assertEquals(1, count("AdmobManager.onCSJAdFailedToLoad()"));
        assertFalse(csjAdsHelper.HaveAds());
        assertEquals(2, TTAdManager.loads.get());
    }
}
