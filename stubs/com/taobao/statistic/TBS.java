// Stand-in for the TBS analytics SDK: logs each event it is given.
package com.taobao.statistic;

import android.util.Log;

import java.util.Arrays;
import java.util.Properties;

/**
 * Every method here only writes to the debug log, whereas the TBS SDK itself records these events
 * for reporting.
 */
public class TBS {

    private static final String TAG = "TBS";

    public static class Ext {

        public static void commitEvent(String eventName, Properties props) {
            Log.d(TAG, "event " + eventName + " " + props);
        }

        public static void commitEvent(String page, int eventId, Object arg1) {
            Log.d(TAG, "event " + page + " id=" + eventId + " arg1=" + arg1);
        }

        public static void commitEvent(String page, int eventId, Object arg1, Object arg2) {
            Log.d(TAG, "event " + page + " id=" + eventId + " arg1=" + arg1 + " arg2=" + arg2);
        }

        public static void commitEvent(String page, int eventId, Object arg1, Object arg2,
                Object arg3, String... kvs) {
            Log.d(TAG, "event " + page + " id=" + eventId + " arg1=" + arg1 + " arg2=" + arg2
                    + " arg3=" + arg3 + " " + Arrays.toString(kvs));
        }

        public static void commitEventBegin(String eventName, Properties props) {
            Log.d(TAG, "event begin " + eventName + " " + props);
        }
    }

    public static class Adv {

        public static void ctrlClicked(String page, CT type, String control, String... kvs) {
            Log.d(TAG, "click " + page + " " + type + " " + control + " " + Arrays.toString(kvs));
        }
    }
}
