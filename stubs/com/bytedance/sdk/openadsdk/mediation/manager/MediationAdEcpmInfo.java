// Stand-in for the CSJ ad SDK's price info of a shown ad (an ad network is not rebuilt here).
package com.bytedance.sdk.openadsdk.mediation.manager;

public class MediationAdEcpmInfo {
    private final String slotId;

    MediationAdEcpmInfo(String slotId) {
        this.slotId = slotId;
    }

    public String getEcpm() {
        return "0";
    }

    public String getSdkName() {
        return "stand-in";
    }

    public String getSlotId() {
        return slotId;
    }
}
