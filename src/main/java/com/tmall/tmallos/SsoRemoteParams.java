/*
 * Supplies the device and app values that TBSsoLogin.login receives from ResultActivity.onSuccess.
 * The umid token and apdid come from AppInfo, and the ttid and app key come from the data
 * provider. Server time, IMSI, IMEI and device id are returned as null. Each getter reads its
 * source again on every call.
 */
package com.tmall.tmallos;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.info.AppInfo;
import com.taobao.android.sso.v2.model.ISsoRemoteParam;

class SsoRemoteParams implements ISsoRemoteParam {
        final ResultActivity activity;
        SsoRemoteParams(ResultActivity activity) {
            this.activity = activity;
        }
        
        @Override
        public String getUmidToken() {
            return AppInfo.getInstance().getUmidToken();
        }
        
        @Override
        public String getTtid() {
            return DataProviderFactory.getDataProvider().getTTID();
        }
        
        @Override
        public String getServerTime() {
            // This and the next three getters return null.
            return null;
        }
        
        @Override
        public String getImsi() {
            return null;
        }
        
        @Override
        public String getImei() {
            return null;
        }
        
        @Override
        public String getDeviceId() {
            return null;
        }
        
        @Override
        public String getAppKey() {
            return DataProviderFactory.getDataProvider().getAppkey();
        }
        
        @Override
        public String getApdid() {
            return AppInfo.getInstance().getApdid();
        }
    }
