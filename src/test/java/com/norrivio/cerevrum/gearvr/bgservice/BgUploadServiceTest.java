/*
 * Exercises BgUploadService against the loopback TestServer: each test writes seven-line request
 * files and calls an entry point that only queues a service start. It runs that start with
 * TestServer.runStartedService, then checks the <request>.reply text, which request files remain,
 * what the server recorded and which starts were queued next. setUp gives every test a new server,
 * requests folder and a small session.db; tearDown stops the server. The boot and StartBgUpload
 * tests first call rememberFolder, an upload done before the files under test are written.
 */
package com.norrivio.cerevrum.gearvr.bgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BgUploadServiceTest {
    private Application app;
    private TestServer server;
    private File dir;
    private File db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer();
        dir = new File(app.getFilesDir(), "requests");
        dir.mkdirs();
        db = new File(app.getFilesDir(), "session.db");
        // ISO_8859_1 keeps the NUL and text one byte each, as TestServer decodes bodies, so the
        // content check below finds the same text.
        Files.write(db.toPath(), "SQLite format 3\0 rows".getBytes(StandardCharsets.ISO_8859_1));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Writes a request file of the 7 lines that BgUploadService reads. */
    private File request(String sessionHash, int revision, boolean close) throws Exception {
        File req = new File(dir, sessionHash + "_r" + revision + ".req");
        Files.write(req.toPath(), String.join("\n", sessionHash, String.valueOf(revision), db.getPath(),
                sessionHash + "_r" + revision + ".db", String.valueOf(close), server.prefix(), "[12.5,30]")
                .getBytes(StandardCharsets.UTF_8));
        return req;
    }

    /**
     * Runs only the first queued start; a retry that run queues stays queued for the test to
     * check, and null means no reply file was written.
     */
    private String upload(File req) throws Exception {
        BgUploadService.UploadDatabase(app, req.getPath());
        TestServer.runStartedService();
        File reply = new File(req.getPath() + ".reply");
        return reply.exists() ? new String(Files.readAllBytes(reply.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Test
    public void uploadDatabasePostsTheDbAndRepliesUploaded() throws Exception {
        // TestServer picks the answer by the last path segment; other paths get 404.
        server.answer("db_upload", 200, "{\"status\":\"ok\",\"data\":{\"revision\":2}}");
        File req = request("abc123", 2, false);

        assertEquals("Uploaded", upload(req));
        // A successful upload deletes its request file.
        assertFalse(req.exists());
        // The body is multipart, checked here as text for the hash, the db bytes, the db's MD5 and
        // the upload name.
        String[] posted = server.next();
        assertEquals("/api/db_upload", posted[0]);
        assertTrue(posted[1].contains("abc123"));
        assertTrue(posted[1].contains("SQLite format 3\0 rows"));
        assertTrue(posted[1].contains(Md5.fileToMD5(db.getPath())));
        assertTrue(posted[1].contains("filename=\"abc123_r2.db\""));
    }

    @Test
    public void closeFlagClosesTheSessionAfterTheUpload() throws Exception {
        server.answer("db_upload", 200, "{\"status\":\"ok\",\"data\":{\"revision\":3}}");
        server.answer("session_close", 200, "{\"status\":\"ok\",\"data\":{}}");

        assertEquals("UploadedSessionClosed", upload(request("abc123", 3, true)));
        // The db_upload request comes first and is skipped.
        server.next();
        String[] close = server.next();
        assertEquals("/api/session_close", close[0]);
        JSONObject jo = new JSONObject(close[1]);
        assertEquals("abc123", jo.getString("session_hash"));
        // Index 1 of the written [12.5,30] is 30.
        assertEquals(30, jo.getJSONArray("games_durations").getInt(1));
    }

    /** An earlier upload, which makes the service remember the requests' folder and extension. */
    private void rememberFolder() throws Exception {
        server.answer("db_upload", 200, "{\"status\":\"ok\",\"data\":{\"revision\":1}}");
        assertEquals("Uploaded", upload(request("earlier", 1, false)));
    }

    @Test
    public void bootUploadsOnlyTheNewestRevisionOfEachSession() throws Exception {
        rememberFolder();
        // written newest first and out of order, so that older revisions are listed after newer ones too
        File r3 = request("abc123", 3, false);
        File r1 = request("abc123", 1, false);
        File r2 = request("abc123", 2, false);
        File other = request("def456", 1, false);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver queued a start whose kind is Startup; peek leaves it queued for
        // runStartedService.
        assertEquals("Startup", shadowOf(app).peekNextStartedService().getStringExtra("kind"));
        TestServer.runStartedService();

        // Running the startup scan deleted the older revisions r1 and r2 and queued one upload per
        // session.
        assertFalse(r1.exists());
        assertFalse(r2.exists());
        // A set, since only which requests were queued is checked, not their order.
        Set<String> queued = new HashSet<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            queued.add(i.getStringExtra("requestFilename"));
        }
        assertEquals(Set.of(r3.getPath(), other.getPath()), queued);
    }

    @Test
    public void startBgUploadResumesPendingUploadsInTheForeground() throws Exception {
        rememberFolder();
        File pending = request("abc123", 2, false);

        BgUploadService.StartBgUpload(app, true, server.prefix());
        BgUploadService service = TestServer.runStartedService();

        // The resumed run is a foreground service, shown by the icon of its notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
        // It queues the pending request as a start of its own.
        assertEquals(pending.getPath(), shadowOf(app).getNextStartedService().getStringExtra("requestFilename"));
    }

    @Test
    public void checksumErrorAndRefusedConnectionQueueTheSameRequestAgain() throws Exception {
        server.answer("db_upload", 200, "{\"status\":\"error\",\"errcode\":302}");
        File req = request("abc123", 1, false);
        // No reply is written; the same request is queued again and its file kept.
        assertNull(upload(req));
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(req.getPath(), again.getStringExtra("requestFilename"));
        assertTrue(req.exists());

        // With the server stopped the connection is refused, which is handled the same way.
        server.stop();
        assertNull(upload(req));
        assertEquals(req.getPath(), shadowOf(app).getNextStartedService().getStringExtra("requestFilename"));
        assertTrue(req.exists());
    }

    @Test
    public void uploadOutcomes() throws Exception {
        // 201: uploaded, the session stays open whatever the flag asks
        server.answer("db_upload", 200, "{\"status\":\"error\",\"errcode\":201}");
        // Errcode 201 counts as uploaded and, with close set, still sends no session_close: the
        // server saw one request.
        assertEquals("Uploaded", upload(request("abc123", 1, true)));
        assertEquals(1, server.requests.size());

        server.answer("db_upload", 500, "Internal error");
        File req = request("abc123", 2, false);
        // An HTTP 500 fails, and the request file is deleted.
        assertEquals("Failed", upload(req));
        assertFalse(req.exists());

        // a db that is gone fails rather than being queued again every second
        db.delete();
        assertEquals("Failed", upload(request("abc123", 3, false)));

        // A request file that does not exist also gets a Failed reply.
        assertEquals("Failed", upload(new File(dir, "missing.req")));
    }

    @Test
    public void parseJsonOutcomes() throws Exception {
        // ParseJson gives the code 0 and the data object for ok.
        Pair<Integer, JSONObject> ok = BgUploadService.ParseJson("{\"status\":\"ok\",\"data\":{\"revision\":4}}");
        assertEquals(0, (int) ok.first);
        assertEquals(4, ok.second.getInt("revision"));

        // For an error, it gives the errcode and the whole object.
        Pair<Integer, JSONObject> error = BgUploadService.ParseJson("{\"status\":\"error\",\"errcode\":302}");
        assertEquals(302, (int) error.first);
        assertEquals("error", error.second.getString("status"));

        // For text that is not JSON, it gives -1 and null.
        Pair<Integer, JSONObject> bad = BgUploadService.ParseJson("<html>Bad gateway</html>");
        assertEquals(-1, (int) bad.first);
        assertNull(bad.second);
    }
}
