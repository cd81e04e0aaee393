// Stand-in for the GDT ad SDK's entry point (an ad network is not rebuilt here): initWithoutStart
// keeps the app id, and start reports on the main looper, success once there is one.
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class GDTAdSdk {
    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    private static String appId;

    private GDTAdSdk() {
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(OnStartListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appId == null) {
                listener.onStartFailed(new IllegalStateException("initWithoutStart must come first"));
            } else {
                listener.onStartSuccess();
            }
        });
    }
}
