// Plays the Unity app's part, and Android's where Robolectric leaves it to the caller,
// against the research server stand-in of stubs/. Run with: mvn -B -Pexample test
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.norrivio.cerevrum.gearvr.bgservice.BgUploadService;
import com.norrivio.cerevrum.gearvr.bgservice.IUnityBackgroundService;
import com.norrivio.cerevrum.gearvr.bgservice.IUnityBackgroundServiceExecutible;
import com.norrivio.cerevrum.gearvr.bgservice.UnityBgService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs as one Robolectric test: broadcasts, service starts, alarms and bindings are only recorded
 * by shadows, so run() delivers each of them by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class BgServicesExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set at the start of run() and read by request().
     */
    private File requests;
    private File db;
    private String prefix;

    @Test
    public void run() throws Exception {
        File data = Files.createTempDirectory("research-data").toFile();
        ResearchServer server = new ResearchServer(0, data, "example-secret");
        prefix = "http://" + server.hostPort() + "/api/";
        requests = new File(app.getFilesDir(), "requests");
        requests.mkdirs();
        db = new File(app.getFilesDir(), "session.db");
        Files.write(db.toPath(), "SQLite format 3\0 the session's rows".getBytes(StandardCharsets.ISO_8859_1));

        System.out.println("== Upload two revisions of a session, the second closing it");
        File r1 = request("sessionA", 1, false);
        File r2 = request("sessionA", 2, true);
        File missing = new File(requests, "nothing_r1.req");
        for (File req : new File[] {r1, r2, missing}) {
            // Each call only queues a service start; nothing is posted until runStartedServices
            // runs them.
            System.out.println("UploadDatabase(" + req.getName() + ") -> " + BgUploadService.UploadDatabase(app, req.getPath()));
        }
        runStartedServices();
        for (File req : new File[] {r1, r2, missing}) {
            // The outcome is written beside the request as <request>.reply; (none) means no reply
            // file was written.
            System.out.println(req.getName() + ".reply: " + read(new File(req.getPath() + ".reply")));
        }
        System.out.println("stand-in stored for sessionA: " + Arrays.toString(new File(data, "sessionA").list()));

        System.out.println("== Boot with two revisions of sessionB pending");
        // Written without UploadDatabase, so only a scan, here the boot's, can find them;
        // BgUploadServiceTest expects only the newest revision of each session to be uploaded and
        // older ones deleted.
        request("sessionB", 1, false);
        request("sessionB", 2, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs only when the main looper does, and it queues the startup service that
        // runStartedServices then runs, along with the uploads that run queues.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        System.out.println("stand-in stored for sessionB: " + Arrays.toString(new File(data, "sessionB").list()));
        System.out.println("request files left: " + Arrays.toString(requests.list((d, n) -> n.endsWith(".req"))));
        request("sessionC", 1, false);
        BgUploadService.StartBgUpload(app, true, prefix);
        System.out.println("StartBgUpload with sessionC pending");
        runStartedServices();
        System.out.println("stand-in stored for sessionC: " + Arrays.toString(new File(data, "sessionC").list()));

        System.out.println("== Device health report");
        File info = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "CerevrumResearchInfo.json");
        info.getParentFile().mkdirs();
        Files.writeString(info.toPath(), "{\"device_num\":\"12\",\"server\":\"" + server.hostPort()
                + "\",\"secret\":\"example-secret\",\"report_interval\":300}");
        // The reporter reads the charge from this sticky broadcast as level over scale, so 83/100
        // gives 0.83.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 83).putExtra(BatteryManager.EXTRA_SCALE, 100));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The interval is in seconds: 300 gives an alarm every 300000 ms.
        System.out.println("StartTimer(300) -> " + BgUploadService.StartTimer(app, 300));
        System.out.println("alarm every " + shadowOf(alarmManager).peekNextScheduledAlarm().getIntervalMs() + " ms; firing it");
        // Robolectric never fires alarms itself, so the PendingIntent is sent and the main looper
        // idled to deliver it.
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        File log = new File(data, "device_health.log");
        // The report may arrive after idle() returns, so this waits up to 50 times 100 ms for the
        // log.
        for (int i = 0; i < 50 && !log.exists(); i++) {
            Thread.sleep(100);
        }
        System.out.println("device_health.log: " + read(log).trim());
        System.out.println("StopTimer() -> " + BgUploadService.StopTimer(app) + "; alarms left: "
                + shadowOf(alarmManager).getScheduledAlarms().size());

        System.out.println("== Background loop for Unity");
        // Robolectric's bindService creates no service, so it is built here and its binder
        // registered for the component that RunService binds to.
        UnityBgService service = Robolectric.buildService(UnityBgService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UnityBgService.class),
                service.onBind(new Intent(app, UnityBgService.class)));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        UnityObject unity = new UnityObject();
        System.out.println("RunService -> " + UnityBgService.RunService(app, unity));
        // Delivers the connection, so onConnected runs now and starts the loop on its own thread.
        shadowOf(Looper.getMainLooper()).idle();
        while (unity.steps < 3) {
            Thread.sleep(10);
        }
        System.out.println("serviceStop -> " + unity.service.serviceStop());
        System.out.println("callbacks: " + unity.calls + ", steps run: " + unity.steps);
        server.stop();
    }

    /** Unity's object: starts the loop once connected and counts its steps. */
    static class UnityObject implements IUnityBackgroundServiceExecutible {
        final List<String> calls = new ArrayList<>();
        volatile int steps;
        IUnityBackgroundService service;

        /**
         * Each step takes about 20 ms and asks to go on, so the loop runs until serviceStop or an
         * interrupt.
         */
        public boolean threadedLoopStep() {
            steps++;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            return true;
        }

        public void onExitLoop(boolean shouldTerminate) {
            calls.add("onExitLoop(" + shouldTerminate + ")");
        }

        public void onShouldTerminate() {
            calls.add("onShouldTerminate");
        }

        public void onConnected(IUnityBackgroundService serviceObject) {
            calls.add("onConnected");
            service = serviceObject;
            calls.add("serviceRunLoop -> " + service.serviceRunLoop());
        }

        public void onDisconnected() {
            calls.add("onDisconnected");
        }
    }

    /** The 7 lines of a request file, as the Unity app writes them. */
    private File request(String sessionHash, int revision, boolean close) throws Exception {
        File req = new File(requests, sessionHash + "_r" + revision + ".req");
        Files.writeString(req.toPath(), String.join("\n", sessionHash, String.valueOf(revision), db.getPath(),
                sessionHash + "_r" + revision + ".db", String.valueOf(close), prefix, "[95.5,120]"));
        return req;
    }

    /** Runs each service that was started until none is left, as Android would. */
    private void runStartedServices() {
        // getNextStartedService removes the intent it returns, so this also runs starts that the
        // runs themselves queue, until none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            BgUploadService svc = Robolectric.buildService(BgUploadService.class, intent).create().startCommand(0, 1).get();
            // Idling the service's private looper, read by reflection, runs the work that
            // startCommand posted before the next intent is taken.
            shadowOf((Looper) ReflectionHelpers.getField(svc, "mServiceLooper")).idle();
        }
    }

    private static String read(File file) throws Exception {
        return file.exists() ? Files.readString(file.toPath()) : "(none)";
    }
}
