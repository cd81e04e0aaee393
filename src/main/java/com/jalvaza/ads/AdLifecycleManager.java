package com.jalvaza.ads;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Records when the app goes to the background and, on return, tells the listener if it stayed away
 * for at least 5 minutes.
 */
public class AdLifecycleManager implements DefaultLifecycleObserver {
    private OnAdExpiredListener listener;
    private boolean isRegistered = false;
    // Each manager keeps its own stop time: GDT and Dirichlet register one each, and both must
    // hear of a long absence. 0 means no stop is pending.
    private long backgroundTime;

    public AdLifecycleManager(Context context) {
    }

    public void setOnAdExpiredListener(OnAdExpiredListener listener) {
        this.listener = listener;
    }

    public void register() {
        // isRegistered is set only inside the posted task, so the flag turns true once the main
        // thread has run the addObserver call.
        if (!isRegistered) {
            // 强制在主线程执行注册
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ProcessLifecycleOwner.get().getLifecycle().addObserver(AdLifecycleManager.this);
                    isRegistered = true;
                    android.util.Log.d("AdLifecycle", "Successfully registered observer on Main Thread");
                }
            });
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // 使用 elapsedRealtime 获取自设备开机以来的时间（包括休眠时间），
        // 并且不受用户手动修改系统时间的影响。
        backgroundTime = android.os.SystemClock.elapsedRealtime();
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // A value of 0 means no background time was recorded, so a start with no preceding
        // stop is ignored.
        if (backgroundTime != 0) {
            // 同样使用 elapsedRealtime 计算经过的时间。
            // 由于 backgroundTime 也是从 elapsedRealtime 获取的，所以计算是准确的。
            long durationMillis = android.os.SystemClock.elapsedRealtime() - backgroundTime; 
            // Integer division truncates. 299,999 ms gives 4 minutes and no reload. 300,000 ms
            // gives 5.
            long durationMinutes = durationMillis / (1000 * 60);
            
            // 触发内部回调，如果需要重新加载广告
            if (durationMinutes >= 5 && listener != null) {
                listener.onAdNeedReload(durationMinutes);
            }
            
            // The time is cleared whether or not the listener fired, so each stop time is used
            // once.
            backgroundTime = 0;
        }
    }
}
