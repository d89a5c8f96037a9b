// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi.IWXAPI), not served by Maven Central.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);
}
