/*
 * Checks OaidHelper.getOAID against a device-ID SDK stub that reads its answer from a system
 * property. The first call returns an empty string and starts the lookup. Once the main looper
 * runs, a non-empty answer is saved in the "oaid_cache" preferences and returned by later calls.
 * Each test clears the helper's static state and starts the game activity first.
 */
package com.ixvedor;

import static com.unity3d.player.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.unity3d.player.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OaidHelperTest {
    private SharedPreferences saved;

    @Before
    public void setUp() throws Exception {
        TestHost.reset(OaidHelper.class);
        saved = TestHost.startGame().getSharedPreferences("oaid_cache", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // The property is process-wide, so it is cleared here to stop one test's OAID reaching the
        // next.
        System.clearProperty(MdidSdkHelper.OAID_PROPERTY);
    }

    @Test
    public void firstCallStartsTheSdkAndLaterCallsReturnTheSavedOaid() {
        System.setProperty(MdidSdkHelper.OAID_PROPERTY, "device-oaid-1");
        // Nothing is saved yet, so the call answers empty while the lookup waits on the looper.
        assertEquals("", OaidHelper.getOAID());
        idle();
        assertEquals("device-oaid-1", OaidHelper.getOAID());
        assertEquals("device-oaid-1", saved.getString("oaid", null));
    }

    @Test
    public void aSavedOaidIsReturnedWithoutStartingTheSdk() {
        // A saved value wins: the SDK's different answer is never stored.
        saved.edit().putString("oaid", "saved-oaid").commit();
        System.setProperty(MdidSdkHelper.OAID_PROPERTY, "device-oaid-2");
        assertEquals("saved-oaid", OaidHelper.getOAID());
        idle();
        assertEquals("saved-oaid", OaidHelper.getOAID());
        assertEquals("saved-oaid", saved.getString("oaid", null));
    }

    @Test
    public void anEmptyOaidIsNotKept() {
        assertEquals("", OaidHelper.getOAID());
        idle();
        assertEquals("", OaidHelper.getOAID());
        // With no property set the SDK answers empty, and nothing is written.
        assertFalse(saved.contains("oaid"));
    }
}
