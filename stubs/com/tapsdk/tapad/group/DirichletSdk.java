// Stand-in for the TapAd (Dirichlet) ad SDK's entry point (an ad network is not rebuilt here):
// init reports success on the main looper.
package com.tapsdk.tapad.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class DirichletSdk {
    public interface InitListener {
        void onInitSuccess();

        void onInitFail(int errorCode, String message);
    }

    /** The listener of an init not answered yet: a test that takes it reports the outcome itself. */
    public static final AtomicReference<InitListener> pendingInit = new AtomicReference<>();
    public static final AtomicInteger inits = new AtomicInteger();

    private DirichletSdk() {
    }

    public static void init(Context context, DirichletAdConfig adConfig, InitListener listener) {
        inits.incrementAndGet();
        pendingInit.set(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (pendingInit.compareAndSet(listener, null)) {
                listener.onInitSuccess();
            }
        });
    }
}
