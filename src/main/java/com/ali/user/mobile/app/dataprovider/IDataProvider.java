package com.ali.user.mobile.app.dataprovider;

/**
 * What the hosting app tells the login module about itself.
 */
public interface IDataProvider {
    /**
     * Read through DataProviderFactory.getDataProvider() once a host has set it.
     */
    String getAppkey();

    String getTTID();

    String getDeviceId();

    String getImei();

    String getImsi();

    String getTID();

    String getAlipaySsoDesKey();

    int getEnvType();

    boolean isTaobaoApp();

    boolean needSsoV2Login();
}
