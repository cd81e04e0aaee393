// Stand-in for the CSJ ad SDK's ad manager (an ad network is not rebuilt here): each load hands
// back a new reward video ad on the main looper, loaded and then cached.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class TTAdManager {
    /** The listener of a load not answered yet: a test that takes it reports the outcome itself. */
    public static final AtomicReference<TTAdNative.RewardVideoAdListener> pendingLoad = new AtomicReference<>();
    public static final AtomicInteger loads = new AtomicInteger();

    public TTAdNative createAdNative(Context context) {
        return (adSlot, listener) -> {
            loads.incrementAndGet();
            pendingLoad.set(listener);
            TTRewardVideoAd ad = new TTRewardVideoAd(adSlot);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (pendingLoad.compareAndSet(listener, null)) {
                    listener.onRewardVideoAdLoad(ad);
                    listener.onRewardVideoCached();
                    listener.onRewardVideoCached(ad);
                }
            });
        };
    }
}
