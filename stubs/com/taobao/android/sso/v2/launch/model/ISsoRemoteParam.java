// Stand-in for the SSO SDK's launch parameters: what the caller hands to the partner app.
package com.taobao.android.sso.v2.launch.model;

public interface ISsoRemoteParam {

    String getTtid();

    String getImei();

    String getImsi();

    String getServerTime();

    String getDeviceId();

    String getAppKey();

    String getApdid();

    String getUmidToken();

    String getAtlas();
}
