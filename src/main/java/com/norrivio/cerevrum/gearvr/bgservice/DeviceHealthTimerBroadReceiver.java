/*
 * On each alarm broadcast, runs DeviceHealthReporter.ReportHealth on a new thread, keeping its
 * file reads and HTTP post off the main thread that onReceive runs on.
 */
package com.norrivio.cerevrum.gearvr.bgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DeviceHealthTimerBroadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CerevrumUploadSvc", "onReceive " + intent.getAction());
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceHealthReporter.ReportHealth(context);
            }
        }).start();
    }
}
