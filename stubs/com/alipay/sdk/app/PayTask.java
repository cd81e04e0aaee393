// Stand-in for Alipay's payment SDK (billing can't be had here): no payment is ever made, so it
// answers unpaid, 6001, and an empty order a failure, 4000. Only a test's own call to
// answerNextPayWith may set another answer, for the next payment alone.
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile Map<String, String> nextAnswer;

    public PayTask(Activity activity) {
    }

    public static void answerNextPayWith(String resultStatus, String memo) {
        nextAnswer = answer(resultStatus, memo);
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> set = nextAnswer;
        nextAnswer = null;
        if (set != null) {
            return set;
        }
        if (TextUtils.isEmpty(orderInfo)) {
            return answer("4000", "订单信息为空");
        }
        return answer("6001", "用户中途取消");
    }

    private static Map<String, String> answer(String resultStatus, String memo) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("memo", memo);
        result.put("result", "");
        return result;
    }
}
