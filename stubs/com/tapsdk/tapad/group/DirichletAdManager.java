// Stand-in for the TapAd (Dirichlet) ad SDK's ad manager (an ad network is not rebuilt here): each
// load hands back a new reward video ad on the main looper.
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class DirichletAdManager {
    /** The listener of a load not answered yet: a test that takes it reports the outcome itself. */
    public static final AtomicReference<DirichletAdNative.RewardVideoAdListener> pendingLoad = new AtomicReference<>();
    public static final AtomicInteger loads = new AtomicInteger();

    private static final DirichletAdManager INSTANCE = new DirichletAdManager();

    public static DirichletAdManager get() {
        return INSTANCE;
    }

    public DirichletAdNative createAdNative(Activity activity) {
        return (request, listener) -> {
            loads.incrementAndGet();
            pendingLoad.set(listener);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (pendingLoad.compareAndSet(listener, null)) {
                    listener.onRewardVideoAdLoad(new DirichletRewardVideoAd());
                }
            });
        };
    }
}
