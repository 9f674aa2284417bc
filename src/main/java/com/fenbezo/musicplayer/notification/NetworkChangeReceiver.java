/*
 * Declares a broadcast receiver whose onReceive ignores every intent it is handed.
 */
package com.fenbezo.musicplayer.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
