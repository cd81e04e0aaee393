// Stand-in for the TapAd (Dirichlet) ad SDK's privacy switches (an ad network is not rebuilt here).
package com.tapsdk.tapad.group;

public abstract class DirichletAdCustomController {
    public abstract boolean isCanUseAndroidId();

    public abstract boolean isCanUseLocation();

    public abstract boolean isCanUsePhoneState();

    public abstract boolean isCanUseWifiState();

    public abstract boolean alist();

    public abstract boolean isCanUseWriteExternal();

    public abstract String getDevOaid();

    public abstract String getDevImei();
}
