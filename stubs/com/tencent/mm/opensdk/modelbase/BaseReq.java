// Stand-in for the WeChat OpenSDK's request (WeChat can't be had here).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
