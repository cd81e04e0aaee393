// Stand-in for the CSJ ad SDK's mediation manager of an ad (an ad network is not rebuilt here).
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationBaseManager {
    private final MediationAdEcpmInfo showEcpm;
    private boolean destroyed;

    public MediationBaseManager(String slotId) {
        showEcpm = new MediationAdEcpmInfo(slotId);
    }

    public MediationAdEcpmInfo getShowEcpm() {
        return showEcpm;
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
