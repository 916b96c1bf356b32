/*
 * Sends one device-health report per call. It loads settings from a JSON file in the public
 * Downloads directory, then reads the battery fraction and thermal-zone temperatures, and posts
 * them as JSON over HTTP to the configured server. The last settings loaded in this process are
 * kept in a static field, so a changed report_interval restarts the repeating alarm. A missing or
 * invalid settings file stops the alarm instead.
 */
package com.norrivio.cerevrum.gearvr.bgservice;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHealthReporter {
    public static class AppInfo {
        public String device_num;
        public String server_url;
        public String server_secret;
        public int report_interval;

        /**
         * Returns null if the file is missing, cannot be read, is not a JSON object, or lacks any
         * of the keys device_num, server, secret or report_interval.
         */
        static public AppInfo Load() {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(dir, "CerevrumResearchInfo.json");
            if (!file.exists()) {
                Log.e("CerevrumUploadSvc", "CerevrumResearchInfo.json not found, sorry");
                return null;
            }
            String contents = null;
            try {
                contents = getFileContents(file);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            JSONObject jo = null;
            try {
                jo = new JSONObject(contents);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            AppInfo ai = new AppInfo();
            try {
                ai.device_num = jo.getString("device_num");
                ai.server_url = jo.getString("server");
                ai.server_secret = jo.getString("secret");
                ai.report_interval = jo.getInt("report_interval");
            } catch (JSONException e) {
                e.printStackTrace();
                ai = null;
            }
            return ai;
        }
    }

    /**
     * Null until the first successful load in this process, so the first report never restarts the
     * alarm.
     */
    private static AppInfo s_AppInfo = null;

    public static void ReportHealth(Context context) {
        AppInfo ai = AppInfo.Load();
        if (ai == null) {
            Log.e("CerevrumUploadSvc", "ReportHealth() : can't read CerevrumResearchInfo.json, stopping timer");
            BgUploadService.StopTimer(context);
        } else {
            if (s_AppInfo != null) {
                // Example: the interval stored earlier is 60 and the file now says 120, so the
                // alarm is rescheduled at 120 seconds.
                if (s_AppInfo.report_interval != ai.report_interval) {
                    // Time interval changed, restart timer
                    BgUploadService.StopTimer(context);
                    BgUploadService.StartTimer(context, ai.report_interval);
                }
            }
            s_AppInfo = ai;
            String reqUrl = "http://" + ai.server_url + "/client/device_health";
            // Compose data to send
            JSONObject jo = new JSONObject();
            JSONArray ja = new JSONArray();
            // A single try covers all fields, so if one throws, the later fields are skipped but
            // the partial object is still sent.
            try {
                jo.put("secret", ai.server_secret);
                jo.put("device_num", ai.device_num);
                jo.put("device_charge", getDeviceChargeLevel(context));
                // Get temperature sensor readings
                Double[] temps = getDeviceTempSensorsReadings();
                for(Double temp : temps) {
                    ja.put(temp);
                }
                jo.put("device_temperatures", ja);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Send it to the server
            String reqContent = jo.toString();
            // The request content holds the secret, so only the device number is logged
            Log.d("CerevrumUploadSvc", "ReportHealth() : device_num = " + ai.device_num);
            Pair<Object, String> pair = HttpRequest.UploadJson(reqContent, reqUrl);
            // Non-200 statuses and exceptions are ignored, and nothing is retried until the next
            // alarm.
            if (pair.first instanceof Integer) {
                if ((int)(pair.first) == 200) {
                    Log.d("CerevrumUploadSvc", "ReportHealth() : succeeded, response = " + pair.second);
                }
            }
        }
    }

    /**
     * Passing a null receiver returns the last sticky battery intent without registering anything.
     * Example: level 45 of scale 100 gives 0.45. If both extras are missing, -1/-1 gives 1.0.
     */
    private static double getDeviceChargeLevel(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return (double)level / scale;
    }

    public static Double[] getDeviceTempSensorsReadings() {
        ArrayList<Double> al = new ArrayList<Double>(10);
        int i = 0;
        while (true) {
            // Zones are probed from index 0 upward and stop at the first missing index. A zone
            // that exists but fails to parse is skipped without ending the scan.
            File f = new File(String.format("/sys/devices/virtual/thermal/thermal_zone%d/temp", i));
            if (f.exists()) {
                // temperature value in milli-centigrades
                try {
                    String contents = getFileContents(f);
                    long temp = Long.parseLong(contents);
                    // Example: a reading of 45000 becomes 45.0.
                    al.add(temp * 0.001);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
            i++;
        }
        return al.toArray(new Double[al.size()]);
    }

    /**
     * Joins the lines with no separator, so line breaks are dropped: "45000\n" becomes "45000",
     * which Long.parseLong accepts. The default charset is used.
     */
    public static String getFileContents(File file) throws IOException {
        InputStream stream = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        // Read line by line until end of file, joining the lines
        StringBuilder sb = new StringBuilder();
        String line;
        boolean done = false;
        while (!done) {
            line = reader.readLine();
            done = (line == null);
            if (line != null) {
                sb.append(line);
            }
        }
        reader.close();
        stream.close();
        return sb.toString();
    }
}
