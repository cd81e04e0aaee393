/*
 * Connects a Unity game to the Dirichlet reward-video SDK through static methods that Unity calls,
 * and reports every outcome to the Unity object "AdmobManager" via UnitySendMessage. InitAds
 * starts the SDK with a privacy-limiting controller and data; on success it sets sdkReady and
 * starts the first load. LoadAds moves to the UI thread, where the load keeps one ad in
 * mRewardVideoAd. DoPlayDirichletAds shows that ad, and the close callback uses rewardGranted to
 * pick the Unity message, then destroys the ad and loads a new one. Most state is static; only
 * isLoading and rewardGranted live on the singleton.
 */
package com.jalvaza.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dirichlet Reward Ad Helper.
 * - InitAds 初始化 SDK
 * - HaveAds 是否有可用广告
 * - LoadAds 加载广告
 * - DoPlayDirichletAds 播放广告，并按奖励回调通知 Unity（DirichletDoGainEarn/DirichletFailEarn/DirichletSkipAd）
 */
public class DirichletAdsHelper {
    private static final String TAG = "DirichletAdsHelper";

    //===============================================================
    //常量
    private static final int MAX_INIT_RETRY = 1;

    // 初始化重试延迟（毫秒）
    private static final int INIT_RETRY_DELAY_MS = 5000;
    // 加载失败重试延迟
    private static final int LOAD_RETRY_DELAY_MS = 5000;
    
    //===============================================================
    //可配置

    /** Dirichlet ad name */
    private static final String MEDIA_NAME = "重建生存营地";
    /** Dirichlet ad key */
    private static final String MEDIA_KEY = "YOUR_MEDIA_KEY";
    /** Dirichlet ad media Id */
    private static final long MEDIA_ID = 0L;
    /** Dirichlet ad space Id */
    private static final long SPACE_ID = 0L;
    
    /** 当前初始化重试次数 */
    private static int initRetryCount = 0;
    
    /** Global singleton instance. */
    private static volatile DirichletAdsHelper _instance;

    /** Reward video ad*/
    private static DirichletRewardVideoAd mRewardVideoAd;

    /** Ad request*/
    private static DirichletAdNative adNative;

    /** 上次创建 adNative 时的 Activity，用于 Activity 变化时重新创建。 */
    private static Activity sLastAdNativeActivity;

    /** 应用生命周期管理器，用于在应用长时间不活跃时重新加载广告 */
    private static AdLifecycleManager sAdLifecycleManager;

    /** SDK是否已成功初始化 */
    private static volatile boolean sdkReady = false;

    /** 是否正在加载广告（防止重复加载）*/
    private boolean isLoading = false;

    /** Tracks whether the current ad has reported reward completion. */
    private boolean rewardGranted = false;

    /**
     * Double-checked locking: the volatile _instance lets threads that skip the lock see a fully
     * built object, and the lock stops two threads from each creating one.
     */
    public static DirichletAdsHelper getInstance() {
        if (_instance == null) {
            synchronized (DirichletAdsHelper.class) {
                if (_instance == null) {
                    _instance = new DirichletAdsHelper();
                }
            }
        }
        return _instance;
    }

    /**
     * 初始化 Dirichlet SDK。
     * 完成 SDK 初始化并在成功后自动加载广告。
     */
    public static void InitAds() {
        Log.d(TAG, "开始初始化 Dirichlet");
        Activity activity = UnityPlayer.currentActivity;
        // Without an Activity, init fails at once and reports through the same Unity message used
        // for load failures, with no retry.
        if (activity == null) {
            Log.e(TAG, "InitAds: Activity 为空，无法初始化");
            UnityPlayer.UnitySendMessage("AdmobManager", "onDirichletAdFailedToLoad", "init fail: Activity is null");
            return;
        }
        getInstance().initDirichletSdk(activity);
    }

    /**
     * A null context returns without any message to Unity. Init is asynchronous, so sdkReady stays
     * false until onInitSuccess runs.
     */
    private void initDirichletSdk(final Context context) {
        if (context == null) { return; }
        final DirichletAdConfig config = new DirichletAdConfig.Builder()
                .withMediaId(MEDIA_ID)
                .withMediaName(MEDIA_NAME)
                .withMediaKey(MEDIA_KEY)
                .withCustomController(buildPrivacyController())
                .withData(buildPrivacyData())
                .enableDebug(false)
                .build();
        // The application context is used both for init and for the retry closure, so neither
        // holds on to the Activity.
        final Context initContext = context.getApplicationContext();
        DirichletSdk.init(initContext, config, new DirichletSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                Log.i(TAG, "Dirichlet 初始化成功");
                sdkReady = true;
                initRetryCount = 0; // 重置重试计数
                // The first load waits 300 ms on the main looper. It is skipped if an ad is
                // already held, for example one loaded after an earlier init.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (mRewardVideoAd == null) {
                        Log.d(TAG, "开始自动加载广告");
                        LoadAds();
                    }
                }, 300);
            }

            @Override
            public void onInitFail(int errorCode, String message) {
                String err = "init fail: code=" + errorCode + " msg=" + (message == null ? "unknown" : message);
                Log.e(TAG, "Dirichlet 初始化失败: " + err);
                UnityPlayer.UnitySendMessage("AdmobManager", "onDirichletAdFailedToLoad", err);
                // 重试逻辑：如果未超过最大重试次数，延迟后重试
                if (initRetryCount < MAX_INIT_RETRY) {
                    // initRetryCount is static and is reset only on success. With MAX_INIT_RETRY
                    // at 1, the first failure raises it from 0 to 1 and retries after 5000 ms. A
                    // second failure fails the 1 < 1 check and stops. Each failure still reports
                    // to Unity.
                    initRetryCount++;
                    Log.i(TAG, "Dirichlet 初始化失败，" + INIT_RETRY_DELAY_MS + "ms 后重试 (" + initRetryCount + "/" + MAX_INIT_RETRY + ")");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // 重试时使用保存的 context
                        getInstance().initDirichletSdk(initContext);
                    }, INIT_RETRY_DELAY_MS);
                }
            }
        });

        // 初始化生命周期监听器，用于在应用从后台返回时重新加载广告
        if (sAdLifecycleManager == null) {
            // The static null check creates this manager only once per process, so init retries
            // add no second observer. Its callback fires when the app returns after five or more
            // minutes in the background.
            sAdLifecycleManager = new AdLifecycleManager(context);
            sAdLifecycleManager.setOnAdExpiredListener(backgroundDuration -> {
                // isLoading is cleared so LoadAds is not turned away by a load still marked in
                // flight. The finally block clears the ad field even if destroy throws.
                if (sdkReady) {
                    Log.i(TAG, "应用切后台时间过长，主动加载广告防止过期");
                    // 重置加载状态
                    getInstance().isLoading = false;
                    // 清理过期的广告对象
                    try {
                        if (mRewardVideoAd != null) {
                            mRewardVideoAd.destroy();
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "destroy expired ad error", t);
                    } finally {
                        mRewardVideoAd = null;
                    }
                    LoadAds();
                } else {
                    Log.w(TAG, "SDK 尚未就绪，跳过重载");
                }
            });
            sAdLifecycleManager.register();
        }
    }

    /**
     * Every permission query returns false, and both device-identifier getters return an empty
     * string.
     */
    private DirichletAdCustomController buildPrivacyController() {
        return new DirichletAdCustomController() {
            // 关闭部分敏感信息读取
            @Override
            public boolean isCanUseAndroidId() { return false; }
            @Override
            public boolean isCanUseLocation() { return false; }
            @Override
            public boolean isCanUsePhoneState() { return false; }
            @Override
            public boolean isCanUseWifiState() { return false; }
            @Override
            public boolean alist() { return false; }
            @Override
            public boolean isCanUseWriteExternal() { return false; }
            @Override
            public String getDevOaid() { return ""; }
            @Override
            public String getDevImei() { return ""; }
        };
    }

    /**
     * Builds a one-element JSON array whose single object has name "personal_ads_type" and value
     * "0". If building it throws, the empty array "[]" is passed instead.
     */
    private String buildPrivacyData() {
        try {
            JSONArray array = new JSONArray();
            JSONObject privacy = new JSONObject();
            privacy.put("name", "personal_ads_type");
            privacy.put("value", "0");
            array.put(privacy);
            return array.toString();
        } catch (Exception e) {
            Log.e(TAG, "buildPrivacyData error", e);
        }
        return "[]";
    }

    /**
     * Checks whether an ad is currently available.
     */
    public static boolean HaveAds() {
        // Only reports availability; unlike CheckAndReloadIfNeeded, it never starts a load.
        return isAdAvailable();
    }

    /**
     * 加载广告：切换到 UI 线程执行实际加载。
     */
    public static void LoadAds() {
        // Can be called from any thread, including Unity's thread and delayed handlers. A null
        // Activity returns silently, which also ends the retry chain from a failed load.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "LoadAds: Activity 为空");
            return;
        }
        // 在 UI 线程进行广告加载
        activity.runOnUiThread(DirichletAdsHelper::loadAdsOnUiThread);
    }

    /**
     * 实际的广告加载逻辑（在 UI 线程中执行）
     */
    private static void loadAdsOnUiThread() {
        Log.i(TAG, "Dirichlet 开始加载广告");

        // 防止重复加载
        if (getInstance().isLoading) {
            Log.d(TAG, "LoadAds: 正在加载广告，不要重复加载");
            return;
        }

        // 检查SDK是否已就绪
        if (!sdkReady) {
            Log.w(TAG, "LoadAds: SDK 尚未就绪");
            return;
        }

        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "LoadAds: Activity 为空");
            return;
        }

        // Set before the request so calls made while loading are ignored. Both callbacks clear it
        // again.
        getInstance().isLoading = true;

        // 如果 adNative 已存在但 Activity 发生变化，需要重新创建
        if (adNative == null || activity != sLastAdNativeActivity) {
            adNative = null;
            sLastAdNativeActivity = activity;
            adNative = DirichletAdManager.get().createAdNative(activity);
        }

        final DirichletAdRequest request = new DirichletAdRequest.Builder()
                .withSpaceId(SPACE_ID)
                .build();

        adNative.loadRewardVideoAd(request, new DirichletAdNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd rewardVideoAd) {
                Log.i(TAG, "Dirichlet 激励视频广告加载成功");
                getInstance().isLoading = false;
                mRewardVideoAd = rewardVideoAd;
                UnityPlayer.UnitySendMessage("AdmobManager", "onDirichletAdLoaded", "");
            }

            @Override
            public void onError(int code, String message) {
                String err = "code=" + code + " msg=" + (message == null ? "unknown" : message);
                Log.e(TAG, "Dirichlet 激励视频加载失败: " + err);
                UnityPlayer.UnitySendMessage("AdmobManager", "onDirichletAdFailedToLoad", err);
                getInstance().isLoading = false;
                // Dropping the ad makes isAdAvailable false. The retry repeats every 5000 ms for
                // as long as loads keep failing and an Activity exists.
                mRewardVideoAd = null;
                // 自动重试
                new Handler(Looper.getMainLooper()).postDelayed(DirichletAdsHelper::LoadAds, LOAD_RETRY_DELAY_MS);
            }
        });
    }

    /**
     * 播放广告，奖励结果由 onAdClose/onRewardVerify 处理，在 UI 线程执行
     */
    public static void DoPlayDirichletAds() {
        // With no Activity, Unity gets DirichletFailEarn straight away rather than waiting on the
        // UI thread.
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "DoPlayDirichletAds: Activity 为空");
            AdsFail();
            return;
        }

        activity.runOnUiThread(() -> doPlayDirichletAdsOnUiThread(activity));
    }

    /**
     * 实际的广告播放逻辑（在 UI 线程中执行）
     */
    private static void doPlayDirichletAdsOnUiThread(Activity activity) {
        Log.i(TAG, "DoPlayDirichletAds");
        // A missing or invalid ad reports failure at once while a new load starts in the
        // background, so Unity must ask again later.
        if (!isAdAvailable()) {
            Log.i(TAG, "广告不存在或已过期，重新加载");
            // 广告不存在或已过期，重新加载
            LoadAds();
            AdsFail();
            return;
        }
        // The listener is attached on every play. Its close handler decides the outcome from the
        // flag set in onRewardVerify.
        mRewardVideoAd.setRewardAdInteractionListener(
                new DirichletRewardVideoAd.RewardAdInteractionListener() {
                    @Override public void onAdShow() { Log.i(TAG, "Dirichlet reward show"); }
                    @Override public void onAdClick() { Log.i(TAG, "Dirichlet reward click"); }
                    @Override
                    public void onAdClose() {
                        Log.i(TAG, "Dirichlet reward close");
                        // Only an onRewardVerify with true, received before close, leads to
                        // DirichletDoGainEarn. Any other close sends DirichletSkipAd.
                        if (getInstance().rewardGranted) {
                            AdsFinish();
                        } else {
                            Log.w("AdsHelper", "AdsSkip: 玩家未完成激励条件关闭广告");
                            UnityPlayer.UnitySendMessage("AdmobManager", "DirichletSkipAd", "Skip Video");
                        }
                        // Cleared so the next ad starts with no reward. The ad is then destroyed
                        // and dropped, because a shown ad is not reused.
                        getInstance().rewardGranted = false;
                        try {
                            if (mRewardVideoAd != null) {
                                mRewardVideoAd.destroy();
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "destroy ad error", t);
                        } finally {
                            mRewardVideoAd = null;
                        }
                        // 重置之前预加载的广告，同时预加载新的广告
                        LoadAds();
                    }
                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
                        Log.i(TAG, "Dirichlet reward onRewardVerify: " + rewardVerify);
                        if (rewardVerify) {
                            getInstance().rewardGranted = true;
                        }
                    }
                }
        );

        // If show throws, Unity gets DirichletFailEarn and the ad is destroyed and cleared, so the
        // following LoadAds fetches a fresh one.
        try {
            // 传入当前 Activity
            mRewardVideoAd.showRewardVideoAd(activity);
        } catch (Throwable t) {
            Log.e(TAG, "showRewardVideoAd error", t);
            AdsFail();
            try {
                if (mRewardVideoAd != null) {
                    mRewardVideoAd.destroy();
                }
            } catch (Throwable th) {
                Log.e(TAG, "destroy ad on show error", th);
            } finally {
                mRewardVideoAd = null;
            }
            // 自动重试
            LoadAds();
        }
    }

    /**
     * 检查广告是否可用，不可用时重新加载
     */
    public static void CheckAndReloadIfNeeded() {
        Log.i(TAG, "CheckAndReloadIfNeeded");
        // When no usable ad is held, LoadAds runs. If a load is already in flight, the isLoading
        // guard drops the call.
        if(!isAdAvailable()) {
            Log.i(TAG, "广告已过期或不存在，开始重新加载");
        } else {
            Log.i(TAG, "广告仍然有效，无需重新加载");
            return;
        }
        LoadAds();
    }
    
    /**
     * 检查广告是否可用
     * @return true 如果广告可用
     */
    private static boolean isAdAvailable() {
        // A null ad, an isValid of false, or any throw from isValid all count as unavailable.
        if (mRewardVideoAd == null) {
            return false;
        }
        try {
            return mRewardVideoAd.isValid();
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Called when ad playback completes successfully.
     * Notifies Unity that the reward was earned.
     */
    public static void AdsFinish() {
        // Sends DirichletDoGainEarn with an empty payload. It is called only from the close
        // handler, after a verified reward.
        Log.d(TAG, "AdsFinish: 广告播放成功!");
        UnityPlayer.UnitySendMessage("AdmobManager", "DirichletDoGainEarn", "");
    }

    /**
     * Called when ad playback fails.
     * Notifies Unity that ad playback failed.
     */
    public static void AdsFail() {
        // Sends DirichletFailEarn. It is called when there is no Activity, no valid ad, or when
        // showing the ad throws.
        Log.e(TAG, "AdsFail: 广告播放失败");
        UnityPlayer.UnitySendMessage("AdmobManager", "DirichletFailEarn", "");
    }

}
