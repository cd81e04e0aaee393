// Stand-in for the WeChat OpenSDK's response (WeChat can't be had here), with the intent extras
// that carry one.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    public static final String EXTRA_TYPE = "wx_resp_type";
    public static final String EXTRA_ERR_CODE = "wx_resp_err_code";
    public static final String EXTRA_ERR_STR = "wx_resp_err_str";

    public int errCode;
    public String errStr;
    private final int type;

    public BaseResp(int type, int errCode, String errStr) {
        this.type = type;
        this.errCode = errCode;
        this.errStr = errStr;
    }

    public int getType() {
        return type;
    }
}
