/*
 * Runs queued background work one intent at a time on the IntentService worker thread: uploading a
 * session database described by a request file, resuming leftover uploads at startup, and
 * scheduling a repeating device-health alarm. The static starters put a "kind" extra on an Intent.
 * onStartCommand may promote the service to foreground, and onHandleIntent dispatches on the kind.
 * Upload outcomes are written to a sibling ".reply" file as "Uploaded", "UploadedSessionClosed" or
 * "Failed". The directory and extension of the first request that exists are kept in shared
 * preferences, so a later startup pass can find requests left on disk. Retries re-enqueue the same
 * request file instead of looping inline.
 */
package com.norrivio.cerevrum.gearvr.bgservice;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import com.norrivio.cerevrum.gearvr.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A background service performing uploads of user data to the server.
 * Does not include anything Unity specific.
 */
public class BgUploadService extends IntentService {
    /**
     * IntentService needs a no-argument constructor; the string passed up names its worker thread.
     */
    public BgUploadService() {super("CerevrumBgUploadService");}

    /**
     * Enqueues a "Startup" pass, which scans for leftover requests and reschedules the health
     * alarm; a foreground notification is shown only when withNotification is true.
     */
    public static void StartBgUpload(Context context, boolean withNotification, String url) {
        Intent intent = new Intent(context, BgUploadService.class);
        intent.putExtra("kind", "Startup");
        intent.putExtra("withNotification", withNotification);
        context.startService(intent);
    }

    /**
     * Start the IntentService with a notification, calls UploadDatabasePerform()
     */
    public static boolean UploadDatabase(Context context, String requestFilename) {
        // Always asks for a notification, so onStartCommand moves the service to foreground for
        // the upload. The true result only means the intent was sent; the real outcome appears
        // later in the ".reply" file.
        Intent intent = new Intent(context, BgUploadService.class);
        intent.putExtra("kind", "UploadDatabase");
        intent.putExtra("requestFilename", requestFilename);
        intent.putExtra("withNotification", true);
        context.startService(intent);
        return true;
    }

    /**
     * Schedules an RTC_WAKEUP repeating alarm that broadcasts to DeviceHealthTimerBroadReceiver,
     * firing first at the current time and then every timerInterval seconds. The application
     * context, request code 0 and the same target class let StopTimer build a matching
     * PendingIntent.
     */
    public static boolean StartTimer(Context context, int timerInterval) {
        Log.d("CerevrumUploadSvc", "StartTimer()");
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, DeviceHealthTimerBroadReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)(appContext.getSystemService(Context.ALARM_SERVICE));
        // The interval is multiplied in int before widening to the long the alarm takes, e.g. 300
        // gives 300000 ms; values above 2147483 seconds wrap around.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                timerInterval*1000, pendingIntent);
        return true;
    }

    public static boolean StopTimer(Context context) {
        Log.d("CerevrumUploadSvc", "StopTimer()");
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager)(appContext.getSystemService(Context.ALARM_SERVICE));
        Intent intent = new Intent(appContext, DeviceHealthTimerBroadReceiver.class);
        // Uses the same request code and target as StartTimer so that cancel matches the alarm
        // that was scheduled there.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the service goes foreground
        // before the work starts. Every caller uses id 1, so repeated uploads update one
        // notification instead of stacking several.
        if (intent.getBooleanExtra("withNotification", false)) {
            Notification note=
                    new Notification.Builder(this).setSmallIcon(R.drawable.app_icon).setContentTitle("Cerevrum Upload").setContentText("Cerevrum Upload").build();
            startForeground(1, note);
        }

        // The superclass queues the intent for onHandleIntent on the worker thread and returns its
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every starter in this document sets "kind"; a switch on a null String would throw
        // NullPointerException.
        String intentKind = intent.getStringExtra("kind");
        Log.d("CerevrumUploadSvc", String.format("Received intent of kind : %s", intentKind));
        switch (intentKind) {
            case "UploadDatabase":
                String reqFilename = intent.getStringExtra("requestFilename");
                UploadDatabasePerform(reqFilename);
                break;
            case "Startup":
                HandleStartupPerform();
                break;
            case "TimerTick":
                HandleTimerTick();
                break;
            default:
                Log.d("CerevrumUploadSvc", String.format("Unknown intent kind : %s", intentKind));
                // Returning here skips the "evaluated" log, so unknown kinds are logged only once.
                return;
        }
        Log.d("CerevrumUploadSvc", String.format("Intent evaluated : %s", intentKind));
    }

    private void HandleTimerTick() {
        Log.d("CerevrumUploadSvc", "HandleTimerTick() begin");
        DeviceHealthReporter.ReportHealth(getApplicationContext());
        Log.d("CerevrumUploadSvc", "HandleTimerTick() end");
    }

    /**
     * Each step has its own try, so an exception while scanning uploads does not stop the health
     * alarm from being rescheduled.
     */
    private void HandleStartupPerform() {
        Log.d("CerevrumUploadSvc", "HandleStartupPerform () begin");
        try {
            RunPendingUploads();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            RunDeviceHealthTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("CerevrumUploadSvc", "HandleStartupPerform () end");
    }

    private void RunDeviceHealthTimer() {
        Log.d("CerevrumUploadSvc", "RunDeviceHealthTimer () begin");
        // The alarm is touched only when the settings file loads. StopTimer runs first, so a
        // restart replaces any alarm left from before with the newly read interval.
        DeviceHealthReporter.AppInfo ai = DeviceHealthReporter.AppInfo.Load();
        if (ai != null) {
            StopTimer(this);
            Log.d("CerevrumUploadSvc", "RunDeviceHealthTimer () : interval = " + ai.report_interval);
            StartTimer(this, ai.report_interval);
        }
        Log.d("CerevrumUploadSvc", "RunDeviceHealthTimer () end");
    }

    /**
     * Reads every request file in the remembered directory, keeps the highest revision per session
     * hash, deletes the request files of older revisions, and enqueues one upload per remaining
     * session. Nothing happens until UploadDatabasePerform has stored the location. Files that
     * fail to read are neither uploaded nor deleted.
     */
    private void RunPendingUploads() {
        Log.d("CerevrumUploadSvc", "RunPendingUploads () begin");
        SharedPreferences prefs = getSharedPreferences("CerevrumUploadSvc", Context.MODE_PRIVATE);
        String revisionsDir = prefs.getString("revisionsDir", null);
        String revisionsExt = prefs.getString("revisionsExt", null);
        if ((revisionsDir != null) && (revisionsExt != null)) {
            // If the directory cannot be listed, listFiles gives null and the loop below throws;
            // HandleStartupPerform catches and logs that.
            File[] requests = getRequestFilesList(revisionsDir, revisionsExt);
            // Find and only process the latest-revision requests of each session
            HashMap<String, RequestInfo> dict = new HashMap<String, RequestInfo>(32);
            List<File> outdatedReqsFiles = new ArrayList<File>(32);
            for(File reqFile : requests) {
                RequestInfo ri = new RequestInfo(reqFile);
                if (ri.Read()) {
                    RequestInfo prev = dict.get(ri.sessionHash);
                    // Example: session A has files at revisions 2 and 5. Whichever is read first
                    // is stored, and the later, higher one replaces it; revision 2 is then marked
                    // for deletion in either order.
                    if ((prev == null) || (prev.revisionNum < ri.revisionNum)) {
                        dict.put(ri.sessionHash, ri);
                        // Mark the outdated request file for deletion
                        if (prev != null) {
                            outdatedReqsFiles.add(prev.getFile());
                            // The reply may also be there, but we let the calling app delete that one instead
                        }
                    } else if (prev.revisionNum > ri.revisionNum) {
                        outdatedReqsFiles.add(ri.getFile());
                    }
                }
            }
            Log.d("CerevrumUploadSvc", String.format("HandleStartupPerform () : found %d of %d requests to process",
                    dict.size(), requests.length));

            // First of all, remove any files left from older requests
            for(File f : outdatedReqsFiles) {
                f.delete();
            }

            // Then perform the upload of the most recent revision for each session
            for(RequestInfo ri : dict.values()) {
                // Each upload is a new intent, so it runs after this startup pass finishes, on the
                // same worker thread, with its own foreground notification.
                UploadDatabase(getBaseContext(), ri.getFile().getAbsolutePath());
            }
            Log.d("CerevrumUploadSvc", "RunPendingUploads () end");
        } else {
            Log.d("CerevrumUploadSvc", "HandleStartupPerform () : no info on where to get the revisions");
        }
    }

    /**
     * Reads one request file, uploads its database to requestUrl + "db_upload", and decides
     * success from the HTTP status and the parsed JSON error code. Transient failures re-enqueue
     * the same file and return early. Any other outcome deletes the request, may close the
     * session, and writes the reply file.
     */
    private void UploadDatabasePerform(String reqFilename) {
        Log.d("CerevrumUploadSvc", "UploadDatabasePerform () begin");
        File reqFile = new File(reqFilename);
        // A missing request still gets a "Failed" reply at the path where the request would have
        // been.
        if (!reqFile.exists()) {
            Log.d("CerevrumUploadSvc", String.format("Request file not found : %s", reqFilename));
            CreateReplyFile(reqFilename, "Failed");
        } else {
            // Limitation: revisions must be in the same directory as requests and have the same extension
            String revisionsDir = reqFile.getParentFile().getAbsolutePath();
            // Example: "/data/s1.req" gives directory "/data" and extension "req".
            String revisionsExt = getFileExtension(reqFile);
            // Build a preference record saving the dir and extension, if not there yet
            SharedPreferences prefs = getSharedPreferences("CerevrumUploadSvc", Context.MODE_PRIVATE);
            // Only the first location is stored, so later requests from another directory do not
            // change where the startup pass looks.
            if (!prefs.contains("revisionsDir") || !prefs.contains("revisionsExt")) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putString("revisionsDir", revisionsDir);
                prefEditor.putString("revisionsExt", revisionsExt);
                // apply writes to disk asynchronously but updates the in-memory preferences at
                // once, so the log below already shows the new values.
                prefEditor.apply();
            }
            Log.d("CerevrumUploadSvc", String.format("prefs : revisionsDir=%s revisionsExt=%s",
                    prefs.getString("revisionsDir", null), prefs.getString("revisionsExt", null)));
            // Work out the request contents
            RequestInfo ri = new RequestInfo(reqFile);
            if (!ri.Read()) {
                Log.d("CerevrumUploadSvc", String.format("Error reading request file : %s", reqFilename));
                CreateReplyFile(reqFilename, "Failed");
            } else {
                Log.d("CerevrumUploadSvc", String.format("Performing upload : sessionHash=%s revision=%s",
                        ri.sessionHash, ri.revisionNum));
                // requestUrl is joined by plain concatenation, so a base ending in "/" gets
                // "db_upload" as its last path segment.
                Pair<Object, String> reply = HttpRequest.UploadDbFile(ri.dbFilename,
                        ri.requestUrl + "db_upload", ri.sessionHash, ri.httpFormFilename);
                boolean reqSuccess = false;
                // A non-200 Integer status leaves reqSuccess false, so the upload is reported as
                // "Failed".
                if (reply.first instanceof Integer) {
                    int responseCode = (int)(reply.first);
                    if (responseCode == 200) {
                        Pair<Integer, JSONObject> vals = ParseJson(reply.second);
                        int errCode = vals.first;
                        // On error code 0, success also needs the server's "revision" to match the
                        // request. A reply without that field leaves -1, which fails for any
                        // non-negative revision.
                        if (errCode == 0) {
                            JSONObject jo = vals.second;
                            int revision = -1;
                            try {
                                revision = jo.getInt("revision");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (revision == ri.revisionNum) {
                                reqSuccess = true;
                            }
                        } else {
                            // Codes 201 and 202 count as success but clear the close request. Code
                            // 301 counts as success and keeps it. Other codes, including the -1
                            // that ParseJson gives for unreadable JSON, end as "Failed".
                            switch (errCode) {
                                case 201:
                                case 202:
                                    reqSuccess = true;
                                    ri.wantCloseSession = false;
                                    break;
                                case 301:
                                    reqSuccess = true;
                                    break;
                                case 302: // checksum failed
                                    // Try to upload it once again
                                    Log.d("CerevrumUploadSvc", "Checksum failed, retrying");
                                    try {
                                        // A 302 waits 1 s and re-enqueues the same file. It
                                        // returns before the request is deleted or a reply is
                                        // written, so the file is read again on the next attempt.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    UploadDatabase(getBaseContext(), reqFilename);
                                    return; // NOTE !!! return here, we ignore the request completely
                                default:
                                    Log.d("CerevrumUploadSvc", String.format("Performing upload : upload error = %s",
                                            errCode));
                                    break;
                            }
                        }
                    }
                } else if ((reply.first instanceof Exception) && !(reply.first instanceof FileNotFoundException)) {

                    // Recursive retrying; a db file that can't be opened fails below instead

                    Exception e = (Exception)(reply.first);
                    // Any exception other than FileNotFoundException is retried the same way as a
                    // 302. A FileNotFoundException, or a first element that is neither an Integer
                    // nor an Exception, falls through with reqSuccess false and ends as "Failed".
                    Log.d("CerevrumUploadSvc", "UploadDatabase() exception : " + e.toString() + ", retrying after wait ...");
                    e.printStackTrace();

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    Log.d("CerevrumUploadSvc", "UploadDatabase() retrying");
                    UploadDatabase(getBaseContext(), reqFilename);

                    return; // NOTE !!! return here, we ignore the request completely
                }

                // Delete the request file
                reqFile.delete();

                // The request file has been deleted by this point, whatever the verdict, so the
                // reply file is the only record left.
                if (reqSuccess) {
                    Log.d("CerevrumUploadSvc", "Upload succeeded");
                    if (ri.wantCloseSession) {
                        Log.d("CerevrumUploadSvc", "Requested to close session");
                        // Example: revision 3 asks to close the session while a revision 4 request
                        // is still on disk. The close is skipped, revision 3 gets "Uploaded", and
                        // the session stays open for the newer revision.
                        if (ScanHasPendingUploads(revisionsDir, revisionsExt, ri.sessionHash, ri.revisionNum)) {
                            Log.d("CerevrumUploadSvc", "Has pending uploads for this session, requested to close session ignored");
                            // Report plain success uploading
                            CreateReplyFile(reqFilename, "Uploaded");
                        } else {
                            // SessionClosePerform only logs its result, so the reply reads
                            // "UploadedSessionClosed" whether or not the close request succeeded.
                            SessionClosePerform(revisionsDir, ri);
                            // Report upload + session close
                            CreateReplyFile(reqFilename, "UploadedSessionClosed");
                        }
                    } else {
                        // Report plain success uploading
                        CreateReplyFile(reqFilename, "Uploaded");
                    }
                } else {
                    CreateReplyFile(reqFilename, "Failed");
                }
                Log.d("CerevrumUploadSvc", "UploadDatabasePerform () end");
            }
        }
    }

    /**
     * Posts {"session_hash", "games_durations"} as JSON to requestUrl + "session_close". It
     * succeeds only on HTTP 200 with an "ok" status, and every outcome is only logged.
     */
    private void SessionClosePerform(String revisionsDir, RequestInfo ri) {
        Log.d("CerevrumUploadSvc", "SessionClosePerform () begin");
        JSONObject jo = null;
        try {
            JSONObject joNew = new JSONObject();
            joNew.put("session_hash", ri.sessionHash);
            joNew.put("games_durations", ri.gamesDurations);
            jo = joNew;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        boolean reqSuccess = false;
        if (jo!=null) {
            String content = jo.toString();
            Pair<Object, String> reply = HttpRequest.UploadJson(content, ri.requestUrl + "session_close");
            if ((reply.first instanceof Integer) && ((int)(reply.first) == 200)) {
                Pair<Integer, JSONObject> vals = ParseJson(reply.second);
                int errCode = vals.first;
                if (errCode == 0) {
                    reqSuccess = true;
                } else {
                    Log.d("CerevrumUploadSvc", "SessionClosePerform () " + "error code = " + String.valueOf(errCode));
                }
            } else if (reply.first instanceof Exception) {
                Exception e = (Exception)(reply.first);
                Log.d("CerevrumUploadSvc", "SessionClosePerform() exception : " + e.toString());

                e.printStackTrace();
            } else {
                // Reached for a non-200 Integer status, for example 500.
                Log.d("CerevrumUploadSvc", "SessionClosePerform() unhandled : " + reply.first.toString());
            }
        }

        if (reqSuccess) {
            Log.d("CerevrumUploadSvc", "SessionClosePerform () success");
        } else {
            Log.d("CerevrumUploadSvc", "SessionClosePerform () some error");
        }
    }

    /**
     * Example: "/data/s1.req" gets "/data/s1.req.reply". An existing reply file is overwritten.
     * The outer catch covers failures to open and to close the stream, and the text is encoded in
     * the platform default charset.
     */
    private void CreateReplyFile(String reqFilename, String replyText) {
        String replyFilename = reqFilename + ".reply";
        try {
            FileOutputStream fs = new FileOutputStream(replyFilename);
            try {
                fs.write(replyText.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                fs.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the fields of one request file. Every field keeps its default until Read assigns it,
     * and file never changes.
     */
    private static class RequestInfo {
        public String sessionHash = null;
        public int revisionNum = -1;
        public String dbFilename = null;
        public String httpFormFilename = null;
        public String requestUrl = null;
        public boolean wantCloseSession = false;
        public JSONArray gamesDurations = null;
        private final File file;

        public RequestInfo(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        /**
         * Expects lines in this order: session hash, revision integer, database path, form file
         * name, close flag (case-insensitive "true", anything else false), base URL, JSON array of
         * game durations. Any exception, such as a missing file, a non-numeric revision or too few
         * lines, returns false. Fields read before the failure keep their new values.
         */
        public boolean Read() {
            boolean readReqSuccess = false;
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                try {
                    sessionHash = br.readLine();
                    String revisionNumStr = br.readLine();
                    revisionNum = Integer.parseInt(revisionNumStr);
                    dbFilename = br.readLine();
                    httpFormFilename = br.readLine();
                    String wantCloseSessionStr = br.readLine();
                    wantCloseSession = Boolean.parseBoolean(wantCloseSessionStr);
                    requestUrl = br.readLine();
                    String gamesDurationsStr = br.readLine();
                    gamesDurations = new JSONArray(gamesDurationsStr);
                } finally {
                    br.close();
                }
                readReqSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return readReqSuccess;
        }
    }

    /**
     * Returns true as soon as any readable request file for the same session hash, compared
     * ignoring case, has a higher revision than revisionNum. Files that fail to read are skipped.
     */
    private boolean ScanHasPendingUploads(String revisionsPath, String ext, String sessionHash, int revisionNum) {
        File[] files = getRequestFilesList(revisionsPath, ext);
        for(File reqFile : files) {
            RequestInfo ri = new RequestInfo(reqFile);
            if (ri.Read()) {
                if (ri.sessionHash.equalsIgnoreCase(sessionHash)) {
                    if (ri.revisionNum > revisionNum) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches extensions ignoring case. The result is null when the directory does not exist or
     * cannot be listed.
     */
    private File[] getRequestFilesList(String revisionsPath, final String ext) {
        File saveFileDir = new File(revisionsPath);
        File[] files = saveFileDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String fileExt = getFileExtension(pathname);
                return fileExt.equalsIgnoreCase(ext);
            }
        });
        return files;
    }

    /**
     * Returns the text after the last dot: "s1.req" gives "req", "s1." gives "", and a name with
     * no dot gives the whole name, because lastIndexOf returns -1 and substring starts at 0.
     */
    private static String getFileExtension(File file) {
        String fileName = file.getName();
        String extension = "";
        try {
            extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        } catch (Exception e) {
        }
        return extension;
    }

    /**
     * Parse a JSON response (error code + Json data)
     * @param jsonStr  JSON string to parse
     * @return  Two values:
     *  first: the error code (0 if success),
     *  second: JSONObject contents on success or the original object on error
     */
    public static Pair<Integer, JSONObject> ParseJson(String jsonStr) {
        // Example: {"status":"ok","data":{"revision":5}} gives (0, {"revision":5}), and
        // {"status":"error","errcode":302} gives (302, the whole object). Any other status, a
        // missing key, or malformed JSON gives (-1, null).
        try {
            JSONObject jo = new JSONObject(jsonStr);
            String status = jo.getString("status");
            if (Objects.equals(status, "ok")) {
                return new Pair<Integer, JSONObject>(0, jo.getJSONObject("data"));
            } else if (Objects.equals(status, "error")) {
                return new Pair<Integer, JSONObject>(jo.getInt("errcode"), jo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Pair<Integer, JSONObject>(-1, null);
    }
}
