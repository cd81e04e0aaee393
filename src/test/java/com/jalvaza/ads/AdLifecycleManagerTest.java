/*
 * Checks that GDT and Dirichlet ads are loaded again when the app returns after more than five
 * minutes in the background, but not after a shorter stay. Foreground and background events come
 * from the lifecycle library's process owner, which the test starts by creating its initializer
 * provider before the activity.
 */
package com.jalvaza.ads;

import static com.unity3d.player.TestHost.count;
import static com.unity3d.player.TestHost.idle;
import static com.unity3d.player.TestHost.idleFor;
import static org.junit.Assert.assertEquals;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdLifecycleManagerTest {
    /**
     * Sends the game to the background, advances the main looper clock by millis, then brings it
     * back and runs the work that posts.
     */
    private static void awayFor(ActivityController<UnityPlayerActivity> game, long millis) {
        game.pause().stop();
        idleFor(millis);
        game.restart().resume();
        idle();
    }

    @Test
    public void adsReloadAfterFiveMinutesInTheBackgroundOnly() {
        Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer.class).create();
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        GDTAdsHelper.InitAds();
        DirichletAdsHelper.InitAds();
        idle();
        idleFor(300);
        // One GDT load gives two loaded messages and one Dirichlet load gives one, so a single
        // reload of each raises the counts to 4 and 2.
        assertEquals(2, count("AdmobManager.onGDTAdLoaded()"));
        assertEquals(1, count("AdmobManager.onDirichletAdLoaded()"));

        awayFor(game, 6 * 60_000);
        assertEquals(4, count("AdmobManager.onGDTAdLoaded()"));
        assertEquals(2, count("AdmobManager.onDirichletAdLoaded()"));

        // Two minutes is below the threshold, so the counts stay at 4 and 2.
        awayFor(game, 2 * 60_000);
        assertEquals(4, count("AdmobManager.onGDTAdLoaded()"));
        assertEquals(2, count("AdmobManager.onDirichletAdLoaded()"));
    }
}
