package com.tmall.tmallos;

import android.app.Application;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.app.init.Debuggable;
import com.ali.user.mobile.app.login.dataprovider.TaobaoAppProvider;
import com.taobao.login4android.Login;

/**
 * Start of the module: the data provider and login4android are set up before any page opens.
 */
public class LoginApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Debuggable.init(this);
        // The context must be set before Login.init, which reads it through DataProviderFactory.
        DataProviderFactory.setApplicationContext(this);
        DataProviderFactory.setDataProvider(new TaobaoAppProvider(this));
        Login.init(this);
    }
}
