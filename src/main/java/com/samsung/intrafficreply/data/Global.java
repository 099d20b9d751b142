/*
 * Holds a single StatusBarNotification in a static field that the whole process shares.
 */
package com.samsung.intrafficreply.data;

import android.service.notification.StatusBarNotification;

public class Global {
    public static StatusBarNotification statusBarNotification;
}
