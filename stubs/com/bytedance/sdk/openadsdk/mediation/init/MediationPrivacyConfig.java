// Stand-in for the CSJ ad SDK's mediation privacy switches (an ad network is not rebuilt here).
package com.bytedance.sdk.openadsdk.mediation.init;

public abstract class MediationPrivacyConfig {
    public abstract boolean isProgrammaticRecommend();

    public abstract boolean isLimitPersonalAds();
}
