/*
 * Passes an event name and its properties straight to TBS.Ext.commitEvent, with no checks of its
 * own.
 */
package com.ali.user.mobile.utils;

import com.taobao.statistic.TBS;

import java.util.Properties;

/**
 * Sends a custom analytics event.
 */
public class UTUtil {
    public static void sendUT(String event, Properties properties) {
        TBS.Ext.commitEvent(event, properties);
    }
}
