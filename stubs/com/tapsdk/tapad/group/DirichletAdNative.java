// Stand-in for the TapAd (Dirichlet) ad SDK's ad loader (an ad network is not rebuilt here).
package com.tapsdk.tapad.group;

import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

public interface DirichletAdNative {
    interface RewardVideoAdListener {
        void onRewardVideoAdLoad(DirichletRewardVideoAd rewardVideoAd);

        void onError(int code, String message);
    }

    void loadRewardVideoAd(DirichletAdRequest request, RewardVideoAdListener listener);
}
