/*
 * On any broadcast it receives, starts BgUploadService with kind "Startup" and no notification,
 * which scans for leftover uploads and reschedules the health alarm.
 */
package com.norrivio.cerevrum.gearvr.bgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BgUploadServiceBroadReceiver extends BroadcastReceiver {

    final String LOG_TAG = "CerevrumUploadSvc";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive " + intent.getAction());
        Intent i = new Intent(context, BgUploadService.class);
        i.putExtra("kind", "Startup");
        context.startService(i);
    }
}
