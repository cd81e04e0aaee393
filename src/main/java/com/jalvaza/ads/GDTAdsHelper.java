/*
 * Connects a Unity game to a rewarded-video ad SDK. InitAds starts the SDK and loads one ad
 * shortly after a successful start. LoadAds builds a RewardVideoAD with the singleton as its
 * listener, and the listener callbacks report load, failure, reward and skip to the Unity object
 * "AdmobManager" through UnitySendMessage. The static mRewardVideoAD holds the current ad,
 * isLoading stops overlapping loads, and rewardGranted records whether a reward arrived before
 * close. onADShow saves the music volume and onADClose restores it before preloading the next ad.
 */
package com.jalvaza.ads;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class GDTAdsHelper implements RewardVideoADListener {

    private static final String TAG = "GDTAdsHelper";

    private static final String APP_ID = "YOUR_GDT_APP_ID";
    private static final String POS_ID = "YOUR_GDT_REWARD_POS_ID";   //（激励视频）

    /**
     * Created lazily in getInstance; volatile so the double-checked lock there never hands another
     * thread a half-built instance.
     */
    private static volatile GDTAdsHelper _instance;
    /**
     * Static current ad; null means none requested yet, or the last one was closed, failed or
     * dropped after a long background stay, and isAdAvailable treats null as no ad.
     */
    private static RewardVideoAD mRewardVideoAD;
    /**
     * Set by LoadAds and cleared by onADLoad, onVideoCached, onError and the expiry listener;
     * while true, LoadAds returns without sending a request.
     */
    private boolean isLoading = false;

    private boolean rewardGranted;   // 本次展示是否有奖励
    /**
     * -1 means nothing saved; restoreSystemVolume acts only when it is 0 or more and then resets
     * it to -1, so a second close cannot reapply a stale level.
     */
    private int originalVolume = -1;  // 保存原始音量
    /**
     * Written only on API 23 and above; below that it keeps its initial false, so restore always
     * unmutes on older devices.
     */
    private boolean wasStreamMuted;   // 展示前是否已静音
    /**
     * Becomes true only in onStartSuccess; the expiry listener reloads only once this is set.
     */
    private static volatile boolean sdkReady = false;



    public static GDTAdsHelper getInstance() {
        if (_instance == null) {
            synchronized (GDTAdsHelper.class) {
                if (_instance == null) {
                    _instance = new GDTAdsHelper();
                }
            }
        }
        return _instance;
    }

    // ===== 初始化 =====
    public static void InitAds() {
        Log.d(TAG, "开始初始化优量汇");
        // Unity's current activity supplies the context; initGDTSdk passes only its application
        // context to the SDK.
        getInstance().initGDTSdk(UnityPlayer.currentActivity);

    }

    private void initGDTSdk(Context context) {
        GDTAdSdk.initWithoutStart(context.getApplicationContext(), APP_ID);
        // Startup 监听
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                Log.i(TAG, "优量汇 Start 成功");
                sdkReady = true;  // SDK 已完全就绪

                //在 SDK 启动后稍延迟再请求广告
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (mRewardVideoAD == null) {
                        Log.d(TAG, "开始自动加载广告");
                        LoadAds();
                    }
                }, 300);
            }

            @Override
            public void onStartFailed(Exception e) {
                Log.e(TAG, "优量汇 Start 失败: " + (e != null ? e.getMessage() : "unknown"));
            }
        });

        // 监听应用切换
        AdLifecycleManager lifecycleManager = new AdLifecycleManager(context);
        // On expiry, the loading flag and the old ad are cleared even if a request is pending, so
        // LoadAds always sends a fresh request.
        lifecycleManager.setOnAdExpiredListener(backgroundDuration -> {
            if (sdkReady) {
                Log.i(TAG, "应用切后台时间过长，主动加载广告防止过期");
                // Must be cleared before LoadAds, or the guard there would return early and no new
                // ad would be requested.
                GDTAdsHelper.getInstance().isLoading = false;
                mRewardVideoAD = null;
                LoadAds();
            } else {
                Log.w(TAG, "SDK 尚未就绪，跳过重载");
            }
        });
        lifecycleManager.register();
    }


    public static boolean HaveAds() {
        return isAdAvailable();
    }

    /**
     * 恢复系统音量到原始状态
     */
    private void restoreSystemVolume() {
        try {
            AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
            // Skips everything when onADShow could not save a level, which leaves originalVolume
            // at -1.
            if (audioManager != null && originalVolume >= 0) {
                // 恢复原始音量
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                Log.d(TAG, "恢复原始音量: " + originalVolume);

                // 清除静音状态（Android 6.0+ 支持），展示前已静音则保持静音
                if (wasStreamMuted) {
                    Log.d(TAG, "展示前已静音，保持静音");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioManager.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_UNMUTE,
                            0
                    );
                } else {
                    // 旧版本 Android 使用 setStreamMute
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }

                originalVolume = -1;
            }
        } catch (Exception e) {
            Log.e(TAG, "恢复音量失败: " + e.getMessage());
        }
    }

    @Override
    public void onADLoad() {
        Log.i(TAG, "GDT 激励视频广告加载成功");
        // Both this and onVideoCached send onGDTAdLoaded, so Unity can receive it twice for one
        // ad.
        GDTAdsHelper.getInstance().isLoading = false;
        UnityPlayer.UnitySendMessage("AdmobManager", "onGDTAdLoaded", "");
        //当广告数据拉取成功时调用
    }

    @Override
    public void onVideoCached() {
        Log.i(TAG, "GDT 激励视频广告缓存成功");
        GDTAdsHelper.getInstance().isLoading = false;
        UnityPlayer.UnitySendMessage("AdmobManager", "onGDTAdLoaded", "");
        //当广告素材下载完成回调，表示广告已经准备好，可开始展示
    }

    @Override
    public void onADShow() {
        Log.i(TAG, "GDT reward show");
        //广告展示

        try {
            AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // 保存原始音量
                GDTAdsHelper.getInstance().originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Log.d(TAG, "保存原始音量: " + GDTAdsHelper.getInstance().originalVolume);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    GDTAdsHelper.getInstance().wasStreamMuted = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "保存音量失败: " + e.getMessage());
        }
    }

    @Override
    public void onADExpose() {
        Log.i(TAG, "GDT reward expose");
        //广告曝光后回调
    }

    @Override
    public void onReward(Map<String, Object> map) {
        Log.i(TAG, "GDT reward onReward");
        // Set before AdsFinish so the later onADClose sees the reward and sends no skip notice.
        GDTAdsHelper.getInstance().rewardGranted = true;
        AdsFinish();
        //奖励达成时回调，参数为奖励相关信息
    }

    @Override
    public void onADClick() {
        Log.i(TAG, "GDT reward click");
    }

    @Override
    public void onVideoComplete() {
        Log.i(TAG, "GDT reward onVideoComplete");
        //激励视频播放完毕后回调
    }

    @Override
    public void onADClose() {
        Log.i(TAG, "GDT reward close");
        // 恢复系统音量
        GDTAdsHelper.getInstance().restoreSystemVolume();
        if (!GDTAdsHelper.getInstance().rewardGranted) {
            // 没完成激励：跳过通知
            Log.w("AdsHelper", "AdsSkip: 玩家未完成激励条件关闭广告");
            UnityPlayer.UnitySendMessage("AdmobManager", "GDTSkipAd", "Skip Video");
        }
        // 复位并预加载下一条
        GDTAdsHelper.getInstance().rewardGranted = false;
        mRewardVideoAD = null;
        // Preloads the next ad; if isLoading is still set, LoadAds returns without a request.
        LoadAds();
        //激励视频广告被关闭时回调。
    }

    @Override
    public void onError(AdError adError) {
        // A null error yields the detail "unknown", which is also the string sent to Unity.
        String detail = (adError != null)
                ? ("code=" + adError.getErrorCode() + " msg=" + adError.getErrorMsg())
                : "unknown";
        Log.i(TAG, "GDT reward load fail: " + detail);

        UnityPlayer.UnitySendMessage("AdmobManager", "onGDTAdFailedToLoad", detail);

        // 复位加载标志，允许后续重试
        GDTAdsHelper.getInstance().isLoading = false;
        // Clearing the ad makes isAdAvailable false, so the next DoPlayGDTAds or
        // CheckAndReloadIfNeeded call requests a new one.
        mRewardVideoAD = null;
    }

    public static void LoadAds() {
        Log.i(TAG, "优量汇 开始加载广告");
        if (GDTAdsHelper.getInstance().isLoading) {
            Log.d(TAG, "LoadAds: 正在加载广告，不要重复加载");
            return;
        }
        GDTAdsHelper.getInstance().isLoading = true;
        // The singleton is the listener, so every callback for this ad updates the shared state
        // above.
        mRewardVideoAD = new RewardVideoAD(UnityPlayer.currentActivity, POS_ID, getInstance(), true);
        mRewardVideoAD.loadAD();
    }

    public static void DoPlayGDTAds() {
        Log.i(TAG, "DoPlayGDTAds");
        // When no usable ad exists, a reload starts and GDTFailEarn is reported at once, so Unity
        // does not wait for this play request.
        if (!isAdAvailable()) {
            Log.i(TAG, "广告不存在或已过期，重新加载");
            LoadAds();
            AdsFail();
            return;
        }
        mRewardVideoAD.showAD();
    }

    public static void CheckAndReloadIfNeeded() {
        Log.i(TAG, "CheckAndReloadIfNeeded");
        if (!isAdAvailable()) {
            Log.i(TAG, "广告已过期或不存在，开始重新加载");
            LoadAds();
        } else {
            Log.i(TAG, "广告仍然有效，无需重新加载");
        }
    }

    private static boolean isAdAvailable() {
        if (mRewardVideoAD == null) return false;
        try {
            // Usable means valid and not yet shown; any Throwable from the SDK counts as
            // unavailable.
            return mRewardVideoAD.isValid() && !mRewardVideoAD.hasShown();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void AdsFinish() {
        Log.d(TAG, "AdsFinish: 广告播放成功!");
        UnityPlayer.UnitySendMessage("AdmobManager", "GDTDoGainEarn", "");
    }

    public static void AdsFail() {
        Log.e(TAG, "AdsFail: 广告播放失败");
        UnityPlayer.UnitySendMessage("AdmobManager", "GDTFailEarn", "");
    }

}
