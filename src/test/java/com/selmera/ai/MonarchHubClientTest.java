/*
 * Exercises the hub client against a MockWebServer that is started before each test and shut down
 * after it. The tests cover streaming chat, cancellation, error reporting for streams and plain
 * calls, and APK download. record() logs each callback as a "kind:args" string and flags any call
 * made off the main looper thread. waitFor() alternates idling the main looper with short sleeps,
 * because replies arrive on background threads while callbacks are expected on the main thread.
 */
package com.selmera.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.sse.EventSource;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MonarchHubClientTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server, an
     * empty calls list and a cleared offMainThread flag.
     */
    private final MockWebServer hub = new MockWebServer();
    private final List<String> calls = new ArrayList<>();
    /**
     * Set by the first off-main-thread callback and never reset, so a single such call fails the
     * check.
     */
    private boolean offMainThread;

    @Before public void start() throws Exception { hub.start(); }
    @After public void stop() throws Exception { hub.shutdown(); }

    private MonarchHubClient client() {
        return new MonarchHubClient(RuntimeEnvironment.getApplication(), "127.0.0.1:" + hub.getPort());
    }

    private static MockResponse sse(String events) {
        return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events);
    }

    private static String event(String type, String json) {
        // One SSE event: an event line, a data line, and the blank line that ends the event.
        return "event: " + type + "\ndata: " + json + "\n\n";
    }

    private void record(String call) {
        if (!Looper.getMainLooper().isCurrentThread()) offMainThread = true;
        calls.add(call);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 150 rounds of 20 ms (about 3 s), returning quietly on timeout so the following
        // assertion reports the state. The final idle runs any callback posted after the last
        // check.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private EventSource chat(MonarchHubClient client) {
        // An empty conversation id is passed here; the request test below expects it to go out as
        // JSON null.
        return client.dispatchChatStream("hello", "", "plan", "high", "m1", "/ws", new MonarchHubClient.StreamCallback() {
            public void onInit(String id) { record("init:" + id); }
            public void onToolStart(String tool, String p) { record("tool_start:" + tool + ":" + p); }
            public void onToolDone(String tool, String out) { record("tool_done:" + tool + ":" + out); }
            public void onThought(String t) { record("thought:" + t); }
            public void onTextDelta(String t) { record("delta:" + t); }
            public void onComplete(String text, String id, double s, long tokens) {
                record("done:" + text + ":" + id + ":" + s + ":" + tokens);
            }
            public void onError(String e) { record("error:" + e); }
        });
    }

    private boolean ended() {
        // A stream counts as ended after either done or error.
        return calls.stream().anyMatch(c -> c.startsWith("done:") || c.startsWith("error:"));
    }

    @Test
    public void streamEventsReachTheCallbackInOrderOnTheMainThread() throws Exception {
        hub.enqueue(sse(event("init", "{\"conversation_id\":\"c7\"}")
                + event("thought", "{\"text\":\"planning\"}")
                + event("tool_start", "{\"tool\":\"shell\",\"parameters\":{\"cmd\":\"ls\"}}")
                + event("tool_done", "{\"tool\":\"shell\",\"output\":\"a.txt\"}")
                + event("delta", "{\"text\":\"Hel\"}")
                + event("delta", "{\"text\":\"lo\"}")
                + event("done", "{\"text\":\"Hello\",\"conversation_id\":\"c7\",\"elapsed_seconds\":2.5,\"total_tokens\":42}")));
        chat(client());
        waitFor(this::ended);

        // The tool_start parameters object reaches the callback as compact JSON text. Done carries
        // elapsed seconds as the double 2.5 and the token count 42.
        assertEquals(List.of("init:c7", "thought:planning", "tool_start:shell:{\"cmd\":\"ls\"}",
                "tool_done:shell:a.txt", "delta:Hel", "delta:lo", "done:Hello:c7:2.5:42"), calls);
        assertFalse("callbacks must run on the main thread", offMainThread);

        RecordedRequest request = hub.takeRequest();
        assertEquals("POST /api/chat/stream", request.getMethod() + " " + request.getPath());
        assertEquals("text/event-stream", request.getHeader("Accept"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("hello", body.getString("prompt"));
        // The "" conversation id must arrive as JSON null rather than an empty string.
        assertTrue("empty conversation id is sent as null", body.isNull("conversation_id"));
        assertEquals("m1", body.getString("model"));
        assertEquals("/ws", body.getString("workspace"));
    }

    @Test
    public void cancelledStreamCallsNothingMore() throws Exception {
        // Slow body: the init event (padded by a comment line to the first 256 bytes) arrives first, the rest
        // (and the close) 3 s later, after cancel. The request body, under 256 bytes, is read at once.
        hub.enqueue(sse(String.format("%-255s\n", event("init", "{\"conversation_id\":\"c1\"}") + ":")
                + event("delta", "{\"text\":\"late\"}") + event("done", "{\"text\":\"late\"}"))
                .throttleBody(256, 3, java.util.concurrent.TimeUnit.SECONDS));
        // The ':' appended to the init event starts an SSE comment line, so the spaces padding it
        // to 255 characters are skipped by the parser instead of being read as a field.
        EventSource source = chat(client());
        waitFor(() -> !calls.isEmpty());
        // Only init can arrive before cancel, because everything after the first 256 bytes is held
        // back for 3 s.
        assertEquals(List.of("init:c1"), calls);

        source.cancel();
        // About 1.2 s of idling, still before the held-back bytes are due, mainly checks that
        // cancelling does not itself raise onError.
        for (int i = 0; i < 60; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        assertEquals("no delta, done or onError after cancel", List.of("init:c1"), calls);
    }

    @Test
    public void failuresReachOnErrorOnce() throws Exception {
        // The hub's own error text, from a non-2xx status and from an SSE error event.
        hub.enqueue(new MockResponse().setResponseCode(429).setBody("{\"error\":\"Quota exhausted\"}"));
        // The error text is expected to be the hub's own "error" field from the JSON body, even
        // with a 429 status.
        chat(client());
        waitFor(this::ended);
        hub.enqueue(sse(event("error", "{\"error\":\"Agent crashed\"}") + event("delta", "{\"text\":\"x\"}")));
        chat(client());
        // calls.size() is used because ended() is already true from the first failure. The delta
        // after the error event must not reach the callback.
        waitFor(() -> calls.size() == 2);
        // Closed before done: exactly one onError, after the deltas.
        hub.enqueue(sse(event("delta", "{\"text\":\"par\"}")));
        chat(client());
        // Four entries: the two earlier errors, then the delta and the single error for the stream
        // that closed without a done event.
        waitFor(() -> calls.size() == 4);
        // Extra idling gives a duplicate onError time to show up before the list is compared.
        for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        assertEquals(List.of("error:Quota exhausted", "error:Agent crashed", "delta:par",
                "error:Hub closed the stream before it finished"), calls);

        // Plain calls: a non-JSON body, an error status without JSON, then an unreachable hub.
        List<String> errors = new ArrayList<>();
        // One callback is shared by all three project calls, so errors records their outcomes in
        // order.
        MonarchHubClient.ProjectsCallback cb = new MonarchHubClient.ProjectsCallback() {
            public void onSuccess(JSONObject data) { errors.add("success"); }
            public void onError(String e) { errors.add(e); }
        };
        // A 200 status with a non-JSON body is expected to report "Invalid hub response".
        hub.enqueue(new MockResponse().setBody("<html>proxy</html>"));
        client().getProjects(cb);
        waitFor(() -> errors.size() == 1);
        // An error status without a JSON body is reported as "Hub error" plus the status code.
        hub.enqueue(new MockResponse().setResponseCode(502).setBody("Bad gateway"));
        client().getProjects(cb);
        waitFor(() -> errors.size() == 2);
        // Built before shutdown, so it still points at the old port, and both of its calls fail to
        // connect.
        MonarchHubClient gone = client();
        hub.shutdown();
        gone.getProjects(cb);
        chat(gone);
        // Waits for both the third project outcome and the fifth stream entry.
        waitFor(() -> errors.size() == 3 && calls.size() == 5);
        assertEquals(List.of("Invalid hub response", "Hub error 502"), errors.subList(0, 2));
        for (String e : List.of(errors.get(2), calls.get(4))) {
            assertTrue(e, e.contains("Hub unreachable"));
            assertFalse("error text hides the address: " + e, e.contains("127.0.0.1"));
        }
    }

    @Test
    public void downloadReportsProgressAndWritesTheFile() throws Exception {
        // A fixed seed gives the same 300,000 bytes on every run, and the file is compared byte
        // for byte below.
        byte[] apk = new byte[300_000];
        new java.util.Random(7).nextBytes(apk);
        hub.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "monarchai_update.apk");
        List<Integer> progress = new ArrayList<>();
        File[] done = new File[1];
        client().downloadApk("/monarchai.apk", target, new MonarchHubClient.DownloadProgressCallback() {
            public void onProgress(int p, long downloaded, long total) {
                progress.add(p);
                // Each progress report must carry the full body length as its total.
                assertEquals(apk.length, total);
            }
            public void onComplete(File file) { done[0] = file; }
            public void onError(String error) { throw new AssertionError(error); }
        });
        waitFor(() -> done[0] != null);

        // The path given to downloadApk is requested on the hub unchanged.
        assertEquals("/monarchai.apk", hub.takeRequest().getPath());
        assertEquals(target, done[0]);
        // The last progress report must be 100.
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }
}
