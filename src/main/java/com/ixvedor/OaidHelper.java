/*
 * Supplies an OAID string to Unity through getOAID, which tries the in-memory value first, then
 * the SharedPreferences file, and otherwise starts the MSA SDK once. The SDK reports the OAID
 * later through a listener, which fills both caches so that later calls return it. Until then,
 * including on the very first call, getOAID returns an empty string. The native library is loaded
 * when the class loads, and a failure there is only logged.
 */
package com.ixvedor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;

/**
 * 为 Unity 提供 OAID：优先返回内存缓存，其次本地缓存，
 * 都没有时首次调用会初始化 OAID SDK 并返回空字符串。
 */
public class OaidHelper {

    private static final String TAG = "OAID";

    // 内存缓存（避免重复读写文件）
    private static String sOAID = null;
    // 防止重复初始化 SDK
    private static boolean sInitCalled = false;

    /**
     * The preferences file name and key are shared by readFromLocal and saveToLocal, so changing
     * either one makes a previously saved OAID unreachable.
     */
    private static final String SP_NAME  = "oaid_cache";
    private static final String KEY_OAID = "oaid";

    // 加载 OAID 原生库
    static {
        try {
            // Any Throwable, including a link error, is caught here, so the class still loads and
            // getOAID still runs, with each SDK call guarded by its own try block.
            System.loadLibrary("msaoaidsec");
        } catch (Throwable e) {
            // 不要退出 App，即使 so 加载失败
            Log.e(TAG, "loadLibrary failed", e);
        }
    }

    // 提供 Unity 获取 OAID 的唯一入口
    public static String getOAID() {
        // This can be null when no Unity activity exists; the helpers then throw inside their try
        // blocks, which log the error and return null or do nothing.
        Activity context = UnityPlayer.currentActivity;

        // 1. 已有内存缓存
        if (sOAID != null && !sOAID.isEmpty()) {
            return sOAID;
        }

        // 2. 已有本地缓存
        String local = readFromLocal(context);
        if (local != null && !local.isEmpty()) {
            // The value is copied to memory so that later calls skip the preferences read.
            sOAID = local;
            return sOAID;
        }

        // 3. 本地无缓存，尝试初始化 OAID SDK
        if (sInitCalled) {
            return "";
        }

        sInitCalled = true;
        // The certificate is handed to the SDK before InitSdk is called, and InitSdk still runs if
        // loading the certificate failed.
        initCert(context);
        initSdk(context);

        // The OAID arrives asynchronously, so callers must poll getOAID again later.
        return "";
    }

    /* ============================================================
     * 本地持久化
     * ============================================================ */

    private static String readFromLocal(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(
                    SP_NAME, Context.MODE_PRIVATE);
            // A missing key gives null, which getOAID treats the same as an empty cache.
            return sp.getString(KEY_OAID, null);
        } catch (Throwable e) {
            Log.e(TAG, "readFromLocal failed", e);
            return null;
        }
    }

    private static void saveToLocal(Context context, String oaid) {
        try {
            SharedPreferences sp = context.getSharedPreferences(
                    SP_NAME, Context.MODE_PRIVATE);
            // apply() writes in the background, while sOAID is already set in memory for the next
            // getOAID.
            sp.edit().putString(KEY_OAID, oaid).apply();
        } catch (Throwable e) {
            Log.e(TAG, "saveToLocal failed", e);
        }
    }

    // 初始化证书
    private static void initCert(Context context) {
        try {
            // 1. 读取 assets 中证书内容
            InputStream is = context.getAssets().open(context.getPackageName() + ".cert.pem");
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();

            // 2. InitCert(context, certString)
            MdidSdkHelper.InitCert(context, new String(buf, "UTF-8"));
        } catch (Throwable e) {
            Log.e(TAG, "InitCert failed", e);
        }
    }

    /* ============================================================
     * OAID SDK 初始化
     * ============================================================ */

    // 初始化 OAID SDK，获取到 OAID 后缓存到内存并保存在本地
    private static void initSdk(final Context context) {
        try {
            MdidSdkHelper.InitSdk(
                    context,
                    false,
                    true,
                    false,
                    false,
                    new IIdentifierListener() {
                        @Override
                        public void onSupport(IdSupplier supplier) {
                            // With a null supplier nothing is cached, and because sInitCalled
                            // stays true, getOAID keeps returning "" for the rest of the process.
                            if (supplier == null) {
                                return;
                            }
                            try {
                                String oaid = supplier.getOAID();
                                if (oaid != null && !oaid.isEmpty()) {
                                    // Both caches are written only for a non-empty OAID, so a
                                    // failed lookup leaves the earlier state untouched.
                                    sOAID = oaid;
                                    saveToLocal(context, oaid);
                                    Log.i(TAG, "OAID obtained & cached: " + oaid);
                                }
                            } catch (Throwable e) {
                                Log.e(TAG, "getOAID error", e);
                            }
                        }
                    });
        } catch (Throwable e) {
            Log.e(TAG, "InitSdk failed", e);
        }
    }
}
