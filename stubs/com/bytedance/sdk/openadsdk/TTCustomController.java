// Stand-in for the CSJ ad SDK's privacy switches (an ad network is not rebuilt here).
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;

public abstract class TTCustomController {
    public abstract boolean isCanUseLocation();

    public abstract boolean isCanUsePhoneState();

    public abstract boolean isCanUseWifiState();

    public abstract boolean isCanUseWriteExternal();

    public abstract boolean isCanUseAndroidId();

    public abstract MediationPrivacyConfig getMediationPrivacyConfig();
}
