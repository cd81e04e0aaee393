/*
 * Connects a Unity game to a rewarded-video ad SDK that uses mediation: it starts the SDK, loads
 * one rewarded ad at a time, shows it on the current Unity activity and reports results to Unity
 * through UnitySendMessage. InitAds must run first. Once the SDK starts, it builds the shared
 * listeners and, after 300 ms, calls LoadAds if no ad is held. An ad becomes playable only when
 * the cached callback stores it in the static field that HaveAds and DoPlayCSJAds check. On close
 * or video error the saved music volume is restored, the used ad is released and a new load
 * begins.
 */
package com.jalvaza.ads;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

public class csjAdsHelper {

    /**
     * Lazily created singleton. It is volatile so the double-checked locking in getInstance never
     * hands out a partly built object.
     */
    private static volatile csjAdsHelper _instance;

    private static final String TAG = "csjAdsHelper";

    /**
     * Load lock. LoadAds sets it before requesting an ad, and only the load-error and cached
     * callbacks clear it, so at most one load is in flight.
     */
    private boolean isLoading;

    /**
     * The ready-to-show ad, shared statically with the listeners. It is non-null only between the
     * cached callback and onDestroy.
     */
    private static TTRewardVideoAd mTTRewardVideoAd;

    /**
     * Both listeners are built together by initListeners. LoadAds and the SDK start callback check
     * only the load listener to decide whether to build them.
     */
    private static TTAdNative.RewardVideoAdListener mRewardVideoListener;
    private static TTRewardVideoAd.RewardAdInteractionListener mRewardVideoAdInteractionListener;

    public static String mMediaId = "YOUR_CODE_ID";

    // 保存原始音量
    private int originalVolume = -1;

    // 用于保存系统静音状态
    private boolean wasStreamMuted = false;

    /**
     * The null check outside the lock skips synchronization once the instance exists. The check
     * inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static csjAdsHelper getInstance() {
        if (_instance == null) {
            synchronized (csjAdsHelper.class) {
                if (_instance == null) {
                    _instance = new csjAdsHelper();
                }
            }
        }
        return _instance;
    }


    /**
     * Entry point called from Unity. It passes the activity Unity is showing as the SDK context.
     */
    public static void InitAds() {
        Log.d(TAG, "onCreate: 开始初始化穿山甲");
        getInstance().initCSJAdSdk(UnityPlayer.currentActivity);
    }

    /**
     * 生成广告配置数据
     *
     * @param personalRecommendation 是否允许个性化推荐
     * @param isShakeAds             是否允许摇一摇广告
     * @return 广告配置数据
     */
    private String getData(boolean personalRecommendation,
                           boolean isShakeAds) {
        try {
            JSONArray jsonArray = new JSONArray();

            // 个性化推荐 开关配置
            JSONObject personalAdsType = new JSONObject();
            personalAdsType.put("name", "personal_ads_type");
            personalAdsType.put("value", personalRecommendation);

            // 是否允许摇一摇广告 开关配置
            JSONObject shakeAds = new JSONObject();
            shakeAds.put("name", "is_shake_ads");
            shakeAds.put("value", isShakeAds);

            jsonArray.put(personalAdsType);
            jsonArray.put(shakeAds);

            return jsonArray.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * init must come before start, because start uses the config given to init. Ads are loaded
     * only from the start success callback.
     */
    private void initCSJAdSdk(Context context) {
        TTAdSdk.init(context, buildConfig(context));

        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                Log.i(TAG, "穿山甲Start成功 success: " + TTAdSdk.isSdkReady());
                // Builds the listeners only if LoadAds has not already built them, so an earlier
                // load keeps its listener objects.
                if (mRewardVideoListener == null) {
                    initListeners();
                }

                // 延时自动加载广告
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Runs on the main looper 300 ms after start succeeds. It skips loading if an
                    // ad has already been cached by then.
                    if (mTTRewardVideoAd == null) {
                        Log.d(TAG, "success: 开始自动加载广告");
                        LoadAds();
                    }
                }, 300);
            }

            @Override
            public void fail(int code, String msg) {
                Log.i(TAG, "穿山甲Start失败 fail:  code = " + code + " msg = " + msg);
            }
        });
    }

    /**
     * Mediation is switched on here, which is why the ad slot and the ad expose mediation settings
     * and managers.
     */
    private TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId("YOUR_APP_ID")
                .appName("重建生存营地")
                .debug(false)
                .useMediation(true)
                .themeStatus(0)
                .supportMultiProcess(false) //是否支持多进程，true支持
                .customController(getTTCustomController()) //隐私权限配置
                .build();
    }


    /**
     * 权限控制类
     *
     * @return 自定义控制类
     */
    private TTCustomController getTTCustomController() {

        // Each permission hook returns a fixed value, so the SDK is given the same answers on
        // every call.
        return new TTCustomController() {

            /**
             * 设置是否允许SDK主动使用地理位置信息
             *
             * @return true可以获取，false禁止获取
             */
            @Override
            public boolean isCanUseLocation() {
                return true;
            }

            /**
             * 允许SDK主动使用READ_PHONE_STATE权限获取设备信息
             *
             * @return true可以使用，false禁止使用
             */
            @Override
            public boolean isCanUsePhoneState() {
                return true;
            }

            /**
             * 允许SDK主动使用ACCESS_WIFI_STATE权限获取网络信息
             *
             * @return true可以获取，false禁止获取
             */
            @Override
            public boolean isCanUseWifiState() {
                return true;
            }

            /**
             * 是否允许SDK主动使用WRITE_EXTERNAL_STORAGE权限
             *
             * @return true可以使用，false禁止使用
             */
            @Override
            public boolean isCanUseWriteExternal() {
                return true;
            }

            /**
             * 允许SDK主动使用android_id
             *
             * @return true可以使用，false禁止使用
             */
            @Override
            public boolean isCanUseAndroidId() {
                return true;
            }

            /**
             * 广告投放类别设置
             *
             * @return MediationPrivacyConfig
             */
            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                return new MediationPrivacyConfig() {
                    /**
                     * 是否允许程序化广告 true:允许 false:禁止
                     */
                    @Override
                    public boolean isProgrammaticRecommend() {
                        return true;
                    }

                    /**
                     * 是否限制个性化推荐
                     */
                    @Override
                    public boolean isLimitPersonalAds() {
                        return false;
                    }
                };
            }

        };
    }


    /**
     * 是否具备广告
     *
     * @return result
     */
    public static boolean HaveAds() {
        // Becomes true only after the cached callback stores an ad. It stays false between a
        // successful load callback and caching, and again after onDestroy.
        return (mTTRewardVideoAd != null);
    }

    /**
     * 恢复系统音量
     */
    private void restoreSystemVolume() {
        // Undoes what onAdShow saved. The check that originalVolume is at least 0 makes a second
        // call a no-op, because the first call resets it to -1.
        try {
            AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && originalVolume >= 0) {
                // 恢复原始音量
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                Log.d(TAG, "恢复原始音量: " + originalVolume);

                // 取消静音
                if (wasStreamMuted) {
                    // If the music stream was muted when the ad appeared, the unmute step is
                    // skipped, so the restored volume stays inaudible as before. wasStreamMuted is
                    // never reset here and keeps its last value.
                    Log.d(TAG, "展示前已静音，保持静音");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Android 6.0+ 使用 adjustStreamVolume
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                } else {
                    // 旧版本使用 setStreamMute
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }

                // 重置状态
                originalVolume = -1;
            }
        } catch (Exception e) {
            Log.e(TAG, "恢复音量失败: " + e.getMessage());
        }
    }

    //广告监听
    private static void initListeners() {
        Log.i(TAG, "穿山甲 initListeners");
        // Load listener shared by every LoadAds call. On failure and on caching it also releases
        // the load lock so the next LoadAds can proceed.
        mRewardVideoListener = new TTAdNative.RewardVideoAdListener() {

            public void onError(int code, String message) {
                Log.i(TAG, "穿山甲 reward load fail: errCode: " + code + ", errMsg: " + message);
                Log.d("AdsHelper", message);
                // Failure is reported to Unity with the SDK's message as the argument.
                UnityPlayer.UnitySendMessage("AdmobManager", "onCSJAdFailedToLoad", message);
                //解除加载锁
                getInstance().isLoading = false;
            }

            /**
             * 广告加载成功回调，等待缓存完成后再保存广告
             * @param reward 广告素材数据
             */
            public void onRewardVideoAdLoad(TTRewardVideoAd reward) {
                // Only logs. The ad is not stored until the cached callback runs, so HaveAds stays
                // false until then.
                Log.i(TAG, "CSJ 穿山甲广告加载成功,等待其缓存完成");
            }

            @Override
            public void onRewardVideoCached() {
                Log.i(TAG, "reward cached success");
                // This no-argument form releases the lock but stores no ad and sends nothing to
                // Unity.
                getInstance().isLoading = false;
            }

            /**
             * 广告视频缓存到本地时回调
             * @param ad 已缓存的广告
             */
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                Log.i(TAG, "CSJ 穿山甲广告缓存成功");
                // Stores the ad before notifying Unity, so a DoPlayCSJAds call made in response to
                // onCSJAdLoaded finds it.
                mTTRewardVideoAd = ad;
                UnityPlayer.UnitySendMessage("AdmobManager", "onCSJAdLoaded", "");
                //加载完成
                getInstance().isLoading = false;
            }
        };

        //激励视频交互监听
        mRewardVideoAdInteractionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
            @Override
            public void onAdShow() {
                Log.i(TAG, "CSJ reward show");

                // 保存当前系统音量
                try {
                    // Saves the music stream level, for example 7, so that restoreSystemVolume can
                    // set it back to 7 after the ad.
                    AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        // 保存音乐流的当前音量
                        getInstance().originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        Log.d(TAG, "保存原始音量: " + getInstance().originalVolume);
                        // 保存静音状态（Android 6.0+ 才能读取）
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The mute state is read only on Android 6.0 and later. On older
                            // versions wasStreamMuted keeps its previous value, which starts as
                            // false.
                            getInstance().wasStreamMuted = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "保存音量失败: " + e.getMessage());
                }


                // Reads the eCPM, network name and slot of the ad being shown, for logging only.
                MediationBaseManager mediationManager = mTTRewardVideoAd.getMediationManager();
                if (mediationManager != null && mediationManager.getShowEcpm() != null) {
                    MediationAdEcpmInfo showEcpm = mediationManager.getShowEcpm();
                    Log.i(TAG, "CSJ reward show : ecpm = " + showEcpm.getEcpm() + "sdkName = " + showEcpm.getSdkName() + " slotId " + showEcpm.getSlotId());
                }
            }

            @Override
            public void onAdVideoBarClick() {
                Log.i(TAG, "CSJ reward click");
            }

            @Override
            public void onAdClose() {
                // The order matters here. Volume is restored first, then onDestroy clears the ad
                // so HaveAds turns false, and then a fresh load starts. That load is not blocked
                // by the lock, because the lock was cleared when this ad was cached.
                Log.i(TAG, "CSJ reward close");

                // 恢复系统音量
                getInstance().restoreSystemVolume();

                // 释放资源
                onDestroy();

                //重新加载广告
                LoadAds();
            }

            @Override
            public void onVideoComplete() {
                Log.i(TAG, "CSJ reward onVideoComplete");
            }

            @Override
            public void onVideoError() {
                Log.i(TAG, "reward onVideoError");

                // 恢复系统音量
                getInstance().restoreSystemVolume();

                // Reported with an empty message through the same Unity method as a load failure.
                UnityPlayer.UnitySendMessage("AdmobManager", "onCSJAdFailedToLoad", "");

                // 释放出错的广告并重新加载
                onDestroy();
                LoadAds();
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                Log.i(TAG, "CSJ reward onRewardVerify");
            }

            /**
             * 奖励发放回调
             */
            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                //奖励有效时才发放奖励
                Log.i(TAG, "CSJ reward onRewardArrived valid=" + isRewardValid);
                // A valid reward sends CSJDoGainEarn through AdsFinish. An invalid one sends
                // CSJFailEarn with the text "Reward invalid".
                if (isRewardValid) {
                    // 调用广告播放成功
                    AdsFinish();

                } else {
                    UnityPlayer.UnitySendMessage("AdmobManager", "CSJFailEarn", "Reward invalid");
                }
            }

            @Override
            public void onSkippedVideo() {
                Log.i(TAG, "reward onSkippedVideo");
            }

        };
    }

    /**
     * 释放广告相关资源
     */
    protected static void onDestroy() {
        Log.i(TAG, "穿山甲 销毁广告");
        // Releases the mediation manager and drops the used ad, so HaveAds and DoPlayCSJAds wait
        // for the next one.
        if (mTTRewardVideoAd != null && mTTRewardVideoAd.getMediationManager() != null) {
            // Only the mediation manager is destroyed here. The ad object itself is just
            // dereferenced on the next line.
            mTTRewardVideoAd.getMediationManager().destroy();
        }
        mTTRewardVideoAd = null;
    }


    /**
     * 加载激励广告用于播放
     */
    public static void LoadAds() {
        Log.i(TAG, "穿山甲 开始加载广告");
        // Builds the listeners if LoadAds runs before the SDK start callback has done so.
        if (mRewardVideoListener == null) {
            Log.d(TAG, "LoadAds: mRewardVideoListener 为空，重新初始化");
            initListeners();
        }
        // Returns without notifying Unity while a load is pending. The lock is set just before the
        // request and is cleared only by onError or a cached callback.
        if (getInstance().isLoading) {
            Log.d(TAG, "LoadAds: 正在加载广告 不要重复加载！");
            return;
        }

        //激励视频广告
        AdSlot adSlot = buildRewardAdSlot();
        //上锁
        getInstance().isLoading = true;
        //获取广告的唯一管理类
        TTAdNative manager = TTAdSdk.getAdManager().createAdNative(UnityPlayer.currentActivity);
        //加载广告
        manager.loadRewardVideoAd(adSlot, mRewardVideoListener);
    }


    //激励广告配置
    private static AdSlot buildRewardAdSlot() {
        // Mediation is told not to mute the video, so the ad plays with sound at the saved stream
        // level.
        return new AdSlot.Builder()
                .setCodeId("YOUR_CODE_ID")
                .setOrientation(2)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMuted(false) //激励视频不静音
                        .build())
                .build();
    }


    /**
     * 播放广告
     */
    public static void DoPlayCSJAds() {
        Log.i(TAG, "穿山甲 DoPlayCSJAds");
        // With no cached ad, this starts a load and immediately reports CSJFailEarn. The caller
        // must wait for onCSJAdLoaded before trying again.
        if (mTTRewardVideoAd == null) {
            Log.i(TAG, "请先加载广告或等待广告加载完毕后再调用show方法");
            LoadAds();
            AdsFail();
            return;
        }
        // The interaction listener is attached before showing, so onAdShow can save the volume
        // before the ad plays.
        mTTRewardVideoAd.setRewardAdInteractionListener(mRewardVideoAdInteractionListener);

        mTTRewardVideoAd.showRewardVideoAd(UnityPlayer.currentActivity);
    }


    //广告返回给U3d
    public static void AdsFinish() {
        Log.d(TAG, "AdsFinish: 广告播放成功!");
        // Tells Unity that the reward was earned, sent with an empty argument.
        UnityPlayer.UnitySendMessage("AdmobManager", "CSJDoGainEarn", "");
    }

    //广告播放失败
    public static void AdsFail() {
        Log.e(TAG, "AdsFail: 广告播放失败");
        // Tells Unity that no reward was given. The same CSJFailEarn method also receives the
        // "Reward invalid" message elsewhere.
        UnityPlayer.UnitySendMessage("AdmobManager", "CSJFailEarn", "");
    }
}
