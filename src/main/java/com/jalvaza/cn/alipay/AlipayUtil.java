/*
 * Starts an Alipay app payment and reports its outcome through four listener callbacks. pay runs
 * PayTask.payV2 on a new thread and posts the result map to an AlipayHandler. The handler wraps
 * the map in a PayResult and picks a callback from resultStatus. isAlipayInstalled checks whether
 * the package exists. gotoAlipayMarket opens the store page, falls back to the website, and shows
 * a toast as a last resort.
 */
package com.jalvaza.cn.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

public class AlipayUtil {
    /**
     * Tag for the result message; handleMessage ignores messages with any other what value.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final String ALIPAY_PACKAGE_NAME = "com.eg.android.AlipayGphone";


    /**
     * 支付回调接口
     */
    public interface AlipayResultListener {
        void onPaySuccess();      // 支付成功
        void onPayWaiting();      // 支付结果确认中
        void onPayFailed(String errorMsg); // 支付失败
        void onPayCancel();       // 用户取消支付
    }

    /**
     * 持有监听器直到支付结果送达，调用方不必另外保存它
     */
    private static class AlipayHandler extends Handler {
        private final AlipayResultListener mListener;

        /**
         * The no-argument Handler constructor binds to the Looper of the creating thread, so
         * listener callbacks run on the thread that called pay.
         */
        public AlipayHandler(AlipayResultListener listener) {
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // With no listener the result is dropped without notice.
            if (mListener == null) return; // 未传入监听器

            if (msg.what == SDK_PAY_FLAG) {
                @SuppressWarnings("unchecked")
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultStatus = payResult.getResultStatus();

                if (TextUtils.equals(resultStatus, "9000")) { // 成功
                    mListener.onPaySuccess();
                } else if (TextUtils.equals(resultStatus, "8000")) { // 结果确认中
                    mListener.onPayWaiting();
                } else if (TextUtils.equals(resultStatus, "6001")) { // 取消
                    mListener.onPayCancel();
                } else { // 失败
                    // Any status other than the three above counts as failure, and the memo passed
                    // on may be null.
                    mListener.onPayFailed(payResult.getMemo());
                }
            }
        }
    }

    /**
     * 发起支付
     *
     * 在子线程中调用支付接口，结果通过 Handler 回调给监听器
     */

    public static void pay(final Activity activity, final String orderInfo, final AlipayResultListener listener) {
        // Built on the calling thread, which therefore needs a Looper, such as the main thread.
        final Handler handler = new AlipayHandler(listener);
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        // Each call starts its own thread; concurrent payments are not merged or blocked.
        new Thread(payRunnable).start();
    }

    /**
     * 检查是否安装支付宝
     */
    public static boolean isAlipayInstalled(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(ALIPAY_PACKAGE_NAME, 0);
            // A missing package throws NameNotFoundException and is reported as not installed.
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 下载支付宝
     */
    public static void gotoAlipayMarket(Context context) {
        try {
            Uri uri = Uri.parse("market://details?id=" + ALIPAY_PACKAGE_NAME);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets a non-activity context, such as the application context, start the
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no store app to handle the market URI, falls back to the
            // website.
            gotoAlipayWebsite(context);
        }
    }

    public static void gotoAlipayWebsite(Context context) {
        try {
            Uri uri = Uri.parse("https://www.alipay.com");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Shown only when neither the store nor a browser could be opened.
            Toast.makeText(context, "无法跳转到支付宝", Toast.LENGTH_SHORT).show();
        }
    }

    public static class PayResult {
        private String resultStatus;
        private String memo;
        private String result;

        /**
         * Only the resultStatus, result and memo keys are kept; other keys are ignored and absent
         * ones stay null.
         */
        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }

        public String getResultStatus() {
            return resultStatus;
        }

        public String getMemo() {
            return memo;
        }

        public String getResult() {
            return result;
        }
    }

}
