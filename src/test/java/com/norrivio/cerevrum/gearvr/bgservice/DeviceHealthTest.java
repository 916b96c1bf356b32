/*
 * Checks the device health timer: StartTimer schedules a repeating RTC_WAKEUP alarm, with the
 * interval given in seconds, aimed at DeviceHealthTimerBroadReceiver, and StopTimer cancels it.
 * Firing the alarm posts a report built from the research info file and the sticky battery
 * broadcast. Robolectric never fires alarms itself, so the tests send the alarm's PendingIntent
 * and idle the main looper.
 */
package com.norrivio.cerevrum.gearvr.bgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceHealthTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lets the tests inspect the alarms that the library schedules.
     */
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void startTimerSchedulesTheReceiverAndStopTimerCancelsIt() {
        BgUploadService.StartTimer(app, 90);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 90 seconds gives 90000 ms.
        assertEquals(90000, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(DeviceHealthTimerBroadReceiver.class.getName(), fired.getComponent().getClassName());

        BgUploadService.StopTimer(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void alarmReportsHealthToTheInfoFilesServer() throws Exception {
        TestServer server = new TestServer();
        server.answer("device_health", 200, "{\"status\":\"ok\",\"data\":{}}");
        File info = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "CerevrumResearchInfo.json");
        info.getParentFile().mkdirs();
        // server is host:port without a scheme; the report goes to /client/device_health on it.
        Files.write(info.toPath(), ("{\"device_num\":\"7\",\"server\":\"127.0.0.1:" + server.server.getAddress().getPort()
                + "\",\"secret\":\"s3cret\",\"report_interval\":60}").getBytes(StandardCharsets.UTF_8));
        // Charge is level over scale: 40/100 gives the 0.4 checked below.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));

        BgUploadService.StartTimer(app, 60);
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Waits up to five seconds, as the post may come after idle() returns.
        String[] report = server.next();
        server.stop();
        assertEquals("/client/device_health", report[0]);
        JSONObject jo = new JSONObject(report[1]);
        assertEquals("s3cret", jo.getString("secret"));
        assertEquals("7", jo.getString("device_num"));
        assertEquals(0.4, jo.getDouble("device_charge"), 1e-9);
        // Temperatures are only checked to be present.
        assertTrue(jo.has("device_temperatures"));
    }

    @Test
    public void reportWithoutInfoFileStopsTheTimer() {
        BgUploadService.StartTimer(app, 60);

        // Called directly with no info file written in this test, the reporter cancels the alarm
        // scheduled above.
        DeviceHealthReporter.ReportHealth(app);

        assertNull(alarms.peekNextScheduledAlarm());
    }
}
