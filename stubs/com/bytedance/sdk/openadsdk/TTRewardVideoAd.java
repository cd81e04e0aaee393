// Stand-in for a CSJ reward video ad (an ad network is not rebuilt here): showing it runs the
// callbacks of a full view on the main looper, the video taking VIDEO_MS; an ad already shown or
// destroyed reports a video error instead.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import java.util.concurrent.atomic.AtomicReference;

public class TTRewardVideoAd {
    public static final long VIDEO_MS = 15_000;

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    /** The listener of a view not ended yet: a test that takes it reports the ending itself. */
    public static final AtomicReference<RewardAdInteractionListener> pendingShow = new AtomicReference<>();

    private final MediationBaseManager mediationManager;
    private RewardAdInteractionListener listener;
    private boolean shown;

    TTRewardVideoAd(AdSlot adSlot) {
        mediationManager = new MediationBaseManager(adSlot.getCodeId());
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public MediationBaseManager getMediationManager() {
        return mediationManager;
    }

    public void showRewardVideoAd(Activity activity) {
        RewardAdInteractionListener current = listener;
        Handler main = new Handler(Looper.getMainLooper());
        if (shown || mediationManager.isDestroyed()) {
            main.post(current::onVideoError);
            return;
        }
        shown = true;
        pendingShow.set(current);
        main.post(current::onAdShow);
        main.postDelayed(() -> {
            if (!pendingShow.compareAndSet(current, null)) {
                return;
            }
            current.onVideoComplete();
            current.onRewardVerify(true, 1, "reward", 0, "");
            current.onRewardArrived(true, 0, new Bundle());
            current.onAdClose();
        }, VIDEO_MS);
    }
}
