// Stand-in for the MSA OAID SDK (it reads an identifier that the device gives, and no device is
// here): the device's OAID is the system property "msa.oaid", "" where the run sets none. InitSdk
// reports it on the main looper, as the SDK reports later.
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public final class MdidSdkHelper {
    public static final String OAID_PROPERTY = "msa.oaid";

    private MdidSdkHelper() {
    }

    public static boolean InitCert(Context context, String certText) {
        return certText != null && !certText.isEmpty();
    }

    public static int InitSdk(Context context, boolean isLogOn, boolean isGetOAID, boolean isGetVAID,
                              boolean isGetAAID, IIdentifierListener listener) {
        String oaid = System.getProperty(OAID_PROPERTY, "");
        new Handler(Looper.getMainLooper()).post(() -> listener.onSupport(() -> oaid));
        return 0;
    }
}
