// Stand-in for the SSO SDK's older parameter interface (no atlas).
package com.taobao.android.sso.v2.model;

public interface ISsoRemoteParam {

    String getTtid();

    String getImei();

    String getImsi();

    String getServerTime();

    String getDeviceId();

    String getAppKey();

    String getApdid();

    String getUmidToken();
}
