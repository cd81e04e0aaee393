// Stand-in for the CSJ ad SDK's mediation settings of a request (an ad network is not rebuilt here).
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationAdSlot {
    public static class Builder {
        public Builder setMuted(boolean muted) {
            return this;
        }

        public MediationAdSlot build() {
            return new MediationAdSlot();
        }
    }
}
