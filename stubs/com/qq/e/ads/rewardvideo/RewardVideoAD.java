// Stand-in for a GDT reward video ad (an ad network is not rebuilt here): a load reports the ad
// loaded and then cached, and showing it runs the callbacks of a full view on the main looper, the
// video taking VIDEO_MS. It is valid once loaded, until shown.
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class RewardVideoAD {
    public static final long VIDEO_MS = 15_000;

    /** The listener of a load, or of a view, not answered yet: a test that takes it reports the outcome itself. */
    public static final AtomicReference<RewardVideoADListener> pendingLoad = new AtomicReference<>();
    public static final AtomicReference<RewardVideoADListener> pendingShow = new AtomicReference<>();
    public static final AtomicInteger loads = new AtomicInteger();

    private final RewardVideoADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean loaded;
    private boolean shown;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.listener = listener;
    }

    public void loadAD() {
        loads.incrementAndGet();
        pendingLoad.set(listener);
        main.post(() -> {
            if (pendingLoad.compareAndSet(listener, null)) {
                loaded = true;
                listener.onADLoad();
                listener.onVideoCached();
            }
        });
    }

    public boolean isValid() {
        return loaded && !shown;
    }

    public boolean hasShown() {
        return shown;
    }

    public void showAD() {
        if (!isValid()) {
            main.post(() -> listener.onError(new AdError(4014, "no valid ad to show")));
            return;
        }
        shown = true;
        pendingShow.set(listener);
        main.post(() -> {
            listener.onADShow();
            listener.onADExpose();
        });
        main.postDelayed(() -> {
            if (!pendingShow.compareAndSet(listener, null)) {
                return;
            }
            listener.onVideoComplete();
            Map<String, Object> reward = new HashMap<>();
            reward.put("transId", Long.toString(System.nanoTime()));
            listener.onReward(reward);
            listener.onADClose();
        }, VIDEO_MS);
    }
}
