// Stand-in for a TapAd (Dirichlet) reward video ad (an ad network is not rebuilt here): it is
// valid until shown or destroyed; showing it on a live activity runs the callbacks of a full view
// on the main looper, the video taking VIDEO_MS, and on a finishing one throws.
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

public class DirichletRewardVideoAd {
    public static final long VIDEO_MS = 15_000;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);
    }

    /** The listener of a view not ended yet: a test that takes it reports the ending itself. */
    public static final AtomicReference<RewardAdInteractionListener> pendingShow = new AtomicReference<>();

    private RewardAdInteractionListener listener;
    private boolean shown;
    private boolean destroyed;

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public boolean isValid() {
        return !shown && !destroyed;
    }

    public void showRewardVideoAd(Activity activity) {
        if (!isValid() || activity == null || activity.isFinishing()) {
            throw new IllegalStateException("the ad can't be shown now");
        }
        shown = true;
        RewardAdInteractionListener current = listener;
        pendingShow.set(current);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(current::onAdShow);
        main.postDelayed(() -> {
            if (pendingShow.compareAndSet(current, null)) {
                current.onRewardVerify(true, 1, "reward", 0, "");
                current.onAdClose();
            }
        }, VIDEO_MS);
    }

    public void destroy() {
        destroyed = true;
    }
}
