/*
 * Writes a signed login cookie into the WebView cookie store for a fixed list of domains, and
 * repeats this on a timer. run() calls injectLoginCookie, which hands a SyncCookiesTask to
 * CoordinatorWrapper, and then reposts itself on the same Handler. The task calls synCookies.
 * synCookies looks up the stored account of the logged-in user, advances a counter kept in
 * Login.session and signs the session values with the account's token key. It then sets one cookie
 * on every domain of the list chosen by environment type. Nothing is written when there is no user
 * id, no stored account or an empty signature.
 */
package com.taobao.login4android.cookie;

import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.app.init.Debuggable;
import com.ali.user.mobile.coordinator.CoordinatorWrapper;
import com.ali.user.mobile.log.AliUserLog;
import com.ali.user.mobile.login.data.AlibabaSecurityTokenService;
import com.ali.user.mobile.login.data.SecurityGuardManagerWraper;
import com.ali.user.mobile.rpc.HistoryAccount;
import com.alibaba.wireless.security.open.SecException;
import com.taobao.login4android.Login;

import java.util.Random;

public class CookieRunnable implements Runnable {
    private static final String TAG = "login.CookieRunnable";
    
    
    
    /**
     * Domain list used when the environment type is 2 or 3.
     */
    public static String[] insertUrls =new String[] {
            ".alijk.com",
            ".jiyoujia.com",
            ".cainiao.com",
            ".pailitao.com",
            ".alitrip.hk",
            ".autonavi.com",
            ".alitrip.com",
            ".5xpin.com",
            ".xiami.com",
            ".juhuasuan.com",
            ".cnzz.com",
            ".yao.95095.com",
            ".aliqin.cn",
            ".aliyun.com",
            ".aliloan.com",
            ".umeng.com",
            ".alibado.com",
            ".alibaba.com.cn",
            ".tmall.hk",
            ".yunos.com",
            ".alimama.com",
            ".laiwang.com",
            ".im.alisoft.com",
            ".aliloan.com",
            ".tao123.com",
            ".hitao.com",
            ".taohua.com",
            ".koubei.com",
            ".alibaba.com",
            ".1688.com",
            ".tmall.com",
            ".taobao.com",
            ".wmlp.com",
            ".etao.com",
            ".tanx.com",
    };

        /**
         * Same domains plus one extra entry at the end; used for environment types 0, 1, 4 and any
         * other value.
         */
        public static String[] insertUrlsDaily =new String[] {
            ".alijk.com",
            ".jiyoujia.com",
            ".cainiao.com",
            ".pailitao.com",
            ".alitrip.hk",
            ".autonavi.com",
            ".alitrip.com",
            ".5xpin.com",
            ".xiami.com",
            ".juhuasuan.com",
            ".cnzz.com",
            ".yao.95095.com",
            ".aliqin.cn",
            ".aliyun.com",
            ".aliloan.com",
            ".umeng.com",
            ".alibado.com",
            ".alibaba.com.cn",
            ".tmall.hk",
            ".yunos.com",
            ".alimama.com",
            ".laiwang.com",
            ".im.alisoft.com",
            ".aliloan.com",
            ".tao123.com",
            ".hitao.com",
            ".taohua.com",
            ".koubei.com",
            ".alibaba.com",
            ".1688.com",
            ".tmall.com",
            ".taobao.com",
            ".wmlp.com",
            ".etao.com",
            ".tanx.com",
            ".daily.taobao.net"
    };

    /**
     * Cookie name placed before "=" in the injected value.
     */
    public static String INSERT_KEY = "vst";
    /**
     * Repeat interval in milliseconds: 15 * 60 * 1000 = 900000, so 15 minutes.
     */
    private static final int TIME = 15 * 60 * 1000;

    private Handler mHandler;

    public CookieRunnable(Handler handler){
        this.mHandler = handler;
    }

    /**
     * Injects now and schedules itself again, so once posted it keeps repeating every 15 minutes
     * until removed from the handler.
     */
    @Override
    public void run() {
        injectLoginCookie();
        mHandler.postDelayed(this, TIME);
    }
    
    /**
     * Runs the sync through CoordinatorWrapper; SyncCookiesTask catches every Throwable, so
     * failures never reach the caller.
     */
    public static void injectLoginCookie() {
        new CoordinatorWrapper<Object, Void, Void>().execute(new SyncCookiesTask());
    }
    
    /**
     * Long.parseLong throws on a non-numeric user id; that exception, like SecException from
     * signing, is left to SyncCookiesTask to catch.
     */
    static void synCookies() throws SecException {
        // The sync manager must be created before getInstance().sync() is called at the end.
        CookieSyncManager.createInstance(DataProviderFactory.getApplicationContext());
        CookieManager cookieMgr = CookieManager.getInstance();
        cookieMgr.setAcceptCookie(true);
        String appKey = DataProviderFactory.getDataProvider().getAppkey();
        if(!TextUtils.isEmpty(Login.getUserId())) {
			HistoryAccount account = SecurityGuardManagerWraper.findHistoryAccount(Long.parseLong(Login.getUserId()));
			if(account!=null) {
				String tokenKey = account.tokenKey;
				// Zero means no count yet, so it is seeded with 1 to 10000 (nextInt gives 0 to
				// 9999, plus 1); otherwise it grows by one, e.g. 42 becomes 43, and is saved for
				// the next run.
				int injectCookieCount = Login.session.getInjectCookieCount();
				if (injectCookieCount == 0) {
					injectCookieCount = 1 + new Random().nextInt(10000);
				}else {
					injectCookieCount++;
				}

				Login.session.setInjectCookieCount(injectCookieCount);
				
				long timestamp = System.currentTimeMillis();
				// Signed text is plain concatenation with no separators: appKey, counter, sid,
				// user id, timestamp; the cookie carries the same counter and timestamp.
				String signature= AlibabaSecurityTokenService.sign(tokenKey, appKey + injectCookieCount + Login.getSid()+ Login.getUserId()+timestamp);
				if(!TextUtils.isEmpty(signature)) {
				StringBuilder data = new StringBuilder();
				// With signature "S", counter 43 and timestamp 1000, the value is
				// "vst=S&43&1000;".
				data.append(INSERT_KEY).append("=").append(signature+"&"+injectCookieCount+"&"+timestamp).append(";");
				if(Debuggable.isDebug()) {
					AliUserLog.d(TAG, "inject " + INSERT_KEY + " cookie");
				}
				String[] insertList;
				switch (DataProviderFactory.getDataProvider().getEnvType()) {
					case 0:
						insertList = insertUrlsDaily;
						break;
					case 1:
						insertList = insertUrlsDaily;
						break;
					case 2:
						insertList = insertUrls;
						break;
					case 3:
						insertList = insertUrls;
						break;
					case 4:
						insertList = insertUrlsDaily;
						break;
					default:
						insertList = insertUrlsDaily;
						break;
				}

				// The identical cookie string is set on each domain of the chosen list.
				for(String url : insertList) {
						cookieMgr.setCookie(url, data.toString());
				}

				// Flushes the cookies written above.
				CookieSyncManager.getInstance().sync();
				}
			}
        }
    }
}
