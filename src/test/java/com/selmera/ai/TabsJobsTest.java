/*
 * Drives MainActivity under Robolectric against a MockWebServer that plays the hub, covering the
 * sessions sheet, the projects, media, skills, terminal and system tabs, and a few error paths.
 * Each test puts canned responses into routes, keyed by path with any query removed. It then
 * launches the activity, clicks views by id and waits with await, which runs the main looper while
 * background calls finish. The dispatcher logs every request to seen as "METHOD path body", so
 * request() can wait for a call and return what was sent. startHub stores the hub's port in the
 * shared prefs before any launch, so the activity's first calls already reach this hub.
 */
package com.selmera.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The sessions sheet and the projects, media, skills, terminal and system tabs, against a mock hub. */
@RunWith(RobolectricTestRunner.class)
public class TabsJobsTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets a fresh server,
     * route table and log. The server starts in startHub and shuts down in stop.
     */
    private final MockWebServer hub = new MockWebServer();
    /**
     * Written by the test thread, sometimes in the middle of a test, and read by the server's
     * dispatch threads, hence the concurrent map. A second put for the same path replaces the
     * first, and each hit on a path gets the same response object.
     */
    private final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    /**
     * Appended on server threads and streamed or cleared on the test thread, so it needs a list
     * that can be iterated while another thread adds to it.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Stays null in tests that never call launch, which is why stop checks it before closing.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /**
     * The dispatcher is set before start so no request can reach the server without one. commit()
     * writes synchronously, so the host is already stored when launch builds the activity.
     */
    @Before
    public void startHub() throws Exception {
        hub.setDispatcher(dispatcher());
        hub.start();
        prefs().edit().putString("server_host", "127.0.0.1:" + hub.getPort()).commit();
    }

    @After
    public void stop() throws Exception {
        if (controller != null) controller.close();
        hub.shutdown();
    }

    // ── helpers ──────────────────────────────────────────────────────────

    private Dispatcher dispatcher() {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // The body is cloned so that reading it for the log leaves the recorded request's
                // own buffer unconsumed.
                seen.add(r.getMethod() + " " + r.getPath() + " " + r.getBody().clone().readUtf8());
                // The query is dropped before lookup, so "/api/media/view?path=..." is looked up
                // as "/api/media/view". A path with no route gets a 404 with a JSON error body,
                // but it is still logged, and that log entry is all the image-view check needs.
                MockResponse m = routes.get(r.getPath().split("\\?")[0]);
                return m != null ? m : json(404, "{\"error\":\"no route\"}");
            }
        };
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("antigravity_prefs", Context.MODE_PRIVATE);
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    /** SSE body from (event, data) pairs. */
    private static MockResponse sse(String... events) {
        // Takes (event, data) pairs, so callers pass an even number of strings. sse("exit",
        // "{...}") builds "event: exit\ndata: {...}\n\n", and the blank line ends each event.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < events.length; i += 2) sb.append("event: ").append(events[i]).append("\ndata: ").append(events[i + 1]).append("\n\n");
        return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sb.toString());
    }

    private void launch() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and its startup calls to the hub have been made.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    private static void await(String what, BooleanSupplier cond) throws InterruptedException {
        // Polls at most 250 times with a 20 ms sleep, so it waits about five seconds. Each pass
        // idles the main looper so that UI work posted from background threads actually runs.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, cond.getAsBoolean());
    }

    /** Waits for a request "METHOD /path?query body" starting with prefix and returns it. */
    private String request(String prefix) throws InterruptedException {
        // Waits for any matching entry to appear in the log.
        await(prefix, () -> seen.stream().anyMatch(s -> s.startsWith(prefix)));
        // reduce keeps the last match, so the newest request wins. Tests clear seen first when
        // they need a fresh call and not an older one with the same prefix.
        return seen.stream().filter(s -> s.startsWith(prefix)).reduce((x, y) -> y).get();
    }

    /** Visible text of a view tree, one TextView per line. */
    private static String text(View v) {
        // A view that is not VISIBLE contributes nothing, whether INVISIBLE or GONE, and neither
        // does anything under it. So hidden content reads as absent.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Covers TextView subclasses such as EditText and Button. Their text is taken whole.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static View rowWith(ViewGroup list, String s) {
        // Returns the first child whose visible text contains s. On failure it prints the list's
        // visible text to help diagnosis.
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).contains(s)) return list.getChildAt(i);
        throw new AssertionError("no row with " + s + " in:\n" + text(list));
    }

    private static VideoView findVideo(View v) {
        // Depth-first search that returns the first VideoView found, or null if the tree has none.
        if (v instanceof VideoView) return (VideoView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            VideoView found = findVideo(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so this also asserts that the
        // view is wired up.
        assertTrue(a.findViewById(id).performClick());
    }

    private void type(int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private String shown(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // ── jobs ─────────────────────────────────────────────────────────────

    @Test
    public void sessionsSheetListsSearchesOpensFallsBackToCacheAndStartsNewChat() throws Exception {
        // The first session has turns=3, which should show as "3 TURNS". The second has no turns
        // field.
        routes.put("/api/sessions", json(200, "{\"sessions\":[{\"conversation_id\":\"abc12345xyz\",\"title\":\"Deploy notes\",\"preview\":\"ship it\",\"turns\":3},"
                + "{\"conversation_id\":\"def67890\",\"title\":\"Groceries\",\"preview\":\"milk\"}]}"));
        routes.put("/api/sessions/abc12345xyz", json(200, "{\"messages\":[{\"role\":\"user\",\"content\":\"hello hub\"},"
                + "{\"role\":\"assistant\",\"content\":\"hi operator\"}]}"));
        launch();

        click(R.id.btnHeaderSessions);
        // The sheet is a dialog, so its views are found through the dialog and not through the
        // activity.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup list = sheet.findViewById(R.id.layoutSessionsSheetList);
        // The rows come from an asynchronous GET, so the test waits for both rows.
        await("session rows", () -> list.getChildCount() == 2);
        assertTrue(text(list).contains("3 TURNS"));
        ((EditText) sheet.findViewById(R.id.etSessionSearch)).setText("groc");
        // Filtering happens synchronously on text change. "groc" matches "Groceries", so the
        // filter ignores case.
        assertEquals(1, list.getChildCount());
        assertTrue(text(list).contains("Groceries"));
        ((EditText) sheet.findViewById(R.id.etSessionSearch)).setText("");

        // Groceries is opened first but answers last: its reply is cached as its own and not drawn.
        routes.put("/api/sessions/def67890", json(200, "{\"messages\":[{\"role\":\"user\",\"content\":\"buy milk\"}]}")
                .setBodyDelay(3, TimeUnit.SECONDS));
        // The 3-second body delay keeps the Groceries request open while Deploy notes is opened.
        assertTrue(rowWith(list, "Groceries").performClick());
        // The request has been sent, but its reply is still delayed.
        request("GET /api/sessions/def67890");
        // Picking a row closes the sheet (see the checks below), so it must be opened again.
        click(R.id.btnHeaderSessions);
        Dialog second = ShadowDialog.getLatestDialog();
        ViewGroup rows = second.findViewById(R.id.layoutSessionsSheetList);
        // Opening the sheet fetches the session list again.
        await("session rows again", () -> rows.getChildCount() == 2);
        assertTrue(rowWith(rows, "Deploy notes").performClick());
        request("GET /api/sessions/abc12345xyz");
        ViewGroup chat = a.findViewById(R.id.layoutChatContainer);
        await("history", () -> text(chat).contains("hi operator"));
        // The delayed reply lands after the Deploy notes history. It is written under its own id,
        // but the chat checked below still shows only Deploy notes.
        await("late reply cached", () -> new File(a.getFilesDir(), "session_detail_def67890.json").exists());
        assertFalse(text(chat).contains("buy milk"));
        assertTrue(text(chat).contains("hello hub"));
        assertFalse(sheet.isShowing());
        assertFalse(second.isShowing());
        // The endpoint label shows the first eight characters of the id: "abc12345xyz" becomes
        // "abc12345".
        assertEquals("Session: abc12345 // Sovereign Mesh", shown(R.id.tvServerEndpoint));
        // The opened session is remembered, and the New Chat check below removes it again.
        assertEquals("abc12345xyz", prefs().getString("last_conversation_id", null));

        // The hub fails now: the list written to cached_sessions.json is shown instead.
        routes.put("/api/sessions", json(500, "{\"error\":\"down\"}"));
        // Cleared so that request() waits for this new list call and not the earlier ones.
        seen.clear();
        click(R.id.btnHeaderSessions);
        Dialog again = ShadowDialog.getLatestDialog();
        request("GET /api/sessions");
        // The cached list is the one saved from the earlier successful fetch, and the toast counts
        // its two rows.
        await("cache toast", () -> "Loaded 2 cached sessions".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, ((ViewGroup) again.findViewById(R.id.layoutSessionsSheetList)).getChildCount());

        // New Chat clears the conversation, shows the welcome card and removes the stored
        // conversation id.
        assertTrue(again.findViewById(R.id.btnSessionsSheetNewChat).performClick());
        assertFalse(text(chat).contains("hello hub"));
        assertTrue(visible(R.id.cardWelcome));
        assertNull(prefs().getString("last_conversation_id", null));
    }

    @Test
    public void projectsTabListsByTierSearchesUsesAProjectAndOpensItsService() throws Exception {
        // Tiers are a map from tier name to projects. "core:prod" should be headed "CORE:PROD
        // (1)", and port 8080 with service_online true should show "PORT 8080 ● LIVE".
        routes.put("/api/projects", json(200, "{\"tiers\":{\"core:prod\":[{\"name\":\"alpha-api\",\"path\":\"/srv/alpha\",\"summary\":\"Payments API\","
                + "\"port\":8080,\"service_online\":true,\"git_branch\":\"main\"}],\"labs\":[{\"name\":\"beta-lab\",\"summary\":\"Experiments\"}]}}"));
        launch();

        click(R.id.navTabProjects);
        assertTrue(visible(R.id.tabProjectsView));
        ViewGroup list = a.findViewById(R.id.layoutProjectsContainer);
        await("project cards", () -> text(list).contains("beta-lab"));
        assertTrue(text(list).contains("CORE:PROD (1)"));
        assertTrue(text(list).contains("PORT 8080 ● LIVE"));

        // "payments" matches only alpha-api's summary "Payments API", so search covers summaries
        // and ignores case.
        type(R.id.etProjectSearch, "payments");
        assertTrue(text(list).contains("alpha-api"));
        assertFalse(text(list).contains("beta-lab"));
        // Clearing restores the full list and hides the clear button again, since the field is
        // empty.
        click(R.id.btnClearProjectSearch);
        assertTrue(text(list).contains("beta-lab"));
        assertFalse(visible(R.id.btnClearProjectSearch));

        View alpha = rowWith(list, "alpha-api");
        // The service URL combines the hub's host address with the project's own port 8080, not
        // the hub's port.
        assertTrue(alpha.findViewById(R.id.btnProjectOpenService).performClick());
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://127.0.0.1:8080", browse.getDataString());

        // "Use" makes the project the chat's workspace; the next prompt is sent inside it.
        assertTrue(alpha.findViewById(R.id.btnProjectCommand).performClick());
        // Using a project switches to the console tab.
        assertTrue(visible(R.id.tabConsoleView));
        assertEquals("Active workspace: alpha-api", ShadowToast.getTextOfLatestToast());
        type(R.id.etChatInput, "run the tests");
        click(R.id.btnSendChat);
        String sent = request("POST /api/chat/stream");
        // Accepts both "\/" and "/" in the path, since a JSON encoder may escape slashes either
        // way.
        assertTrue(sent, sent.contains("\"workspace\":\"\\/srv\\/alpha\"") || sent.contains("\"workspace\":\"/srv/alpha\""));
        assertTrue(sent.contains("run the tests"));
    }

    @Test
    public void mediaTabListsSearchesViewsCommandsAndUploadsToTheVault() throws Exception {
        // Two items, one image and one video. Only the image has an absolute path and a formatted
        // size.
        routes.put("/api/media", json(200, "{\"items\":[{\"name\":\"shot.png\",\"category\":\"Image\",\"is_image\":true,\"rel_path\":\"img/shot.png\","
                + "\"path\":\"/vault/img/shot.png\",\"size_formatted\":\"12 KB\"},{\"name\":\"demo.mp4\",\"category\":\"Video\",\"source\":\"agent\","
                + "\"rel_path\":\"vid/demo.mp4\"}]}"));
        routes.put("/api/upload", json(200, "{\"filename\":\"notes.txt\"}"));
        launch();
        // Base URL the activity builds from the stored host.
        String base = "http://127.0.0.1:" + hub.getPort();

        click(R.id.navTabMedia);
        assertTrue(visible(R.id.tabMediaView));
        ViewGroup list = a.findViewById(R.id.layoutMediaContainer);
        // The header reads "(shown/total)", so (2/2) means both cards loaded.
        await("media cards", () -> shown(R.id.tvMediaHeaderTitle).equals("SHARED MEDIA VAULT (2/2)"));
        type(R.id.etMediaSearch, "demo");
        // "demo" leaves one of the two items.
        assertEquals("SHARED MEDIA VAULT (1/2)", shown(R.id.tvMediaHeaderTitle));
        assertFalse(text(list).contains("shot.png"));
        click(R.id.btnClearMediaSearch);
        assertEquals("SHARED MEDIA VAULT (2/2)", shown(R.id.tvMediaHeaderTitle));

        // Video: the dialog plays it in a VideoView; External App hands on the hub's view URL.
        assertTrue(rowWith(list, "demo.mp4").findViewById(R.id.btnMediaView).performClick());
        // Viewing a video opens an AlertDialog whose content includes a VideoView.
        AlertDialog video = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(findVideo(video.getWindow().getDecorView()) != null);
        video.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button's handler posts its work, so the looper is idled before the started
        // activity is checked.
        ShadowLooper.idleMainLooper();
        // rel_path is URL-encoded into the query: "vid/demo.mp4" becomes "vid%2Fdemo.mp4".
        assertEquals(base + "/api/media/view?path=vid%2Fdemo.mp4", shadowOf(a).getNextStartedActivity().getDataString());

        // Image: the bitmap is fetched from the hub's view URL.
        assertTrue(rowWith(list, "shot.png").findViewById(R.id.btnMediaView).performClick());
        // No route exists for the view URL, so the hub answers 404. The test only checks that the
        // fetch was made.
        request("GET /api/media/view?path=img%2Fshot.png");

        assertTrue(rowWith(list, "shot.png").findViewById(R.id.btnMediaCommand).performClick());
        assertTrue(visible(R.id.tabConsoleView));
        // The command button switches to the console and puts a prompt naming the file and its
        // absolute path into the chat input.
        assertTrue(shown(R.id.etChatInput).contains("\"shot.png\" located at /vault/img/shot.png"));

        // Upload: the picker's result goes straight to POST /api/upload, then the list reloads.
        click(R.id.navTabMedia);
        // The upload button starts a picker for a result.
        click(R.id.btnUploadMediaVault);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(f.toPath(), "vault payload".getBytes(StandardCharsets.UTF_8));
        // Cleared so that the reload checked at the end is a new GET and not the first list load.
        seen.clear();
        // Delivers the picked URI as the picker's result, which the activity sends straight to the
        // hub.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        String upload = request("POST /api/upload");
        // Multipart body: the part's filename and the file's bytes both appear in the logged
        // request.
        assertTrue(upload, upload.contains("filename=\"notes.txt\"") && upload.contains("vault payload"));
        await("upload toast", () -> "File scanned & added to Media Vault!".equals(ShadowToast.getTextOfLatestToast()));
        // After the upload succeeds, the media list is fetched again.
        request("GET /api/media");
    }

    @Test
    public void skillsTabListsSearchesAndActivatesIntoChat() throws Exception {
        // Skills are grouped by category name. devops should be headed "DEVOPS (1)".
        routes.put("/api/skills", json(200, "{\"categories\":{\"devops\":[{\"name\":\"deploy-app\",\"description\":\"Ship a release\"}],"
                + "\"research\":[{\"name\":\"market-scan\",\"description\":\"Scan markets\"}]}}"));
        launch();

        click(R.id.navTabSkills);
        assertTrue(visible(R.id.tabSkillsView));
        ViewGroup list = a.findViewById(R.id.layoutSkillsContainer);
        await("skill cards", () -> text(list).contains("market-scan"));
        assertTrue(text(list).contains("DEVOPS (1)"));
        // "release" appears only in deploy-app's description, so search covers descriptions.
        type(R.id.etSkillSearch, "release");
        assertFalse(text(list).contains("market-scan"));
        click(R.id.btnClearSkillSearch);
        assertTrue(text(list).contains("market-scan"));

        // Activating fills the chat input with a prompt naming the skill and switches to the
        // console tab.
        assertTrue(rowWith(list, "deploy-app").findViewById(R.id.btnActivateSkill).performClick());
        assertTrue(visible(R.id.tabConsoleView));
        assertEquals("Execute sovereign directive using skill 'deploy-app': ", shown(R.id.etChatInput));
        assertEquals("Activated skill: deploy-app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void terminalRunsStreamsAbortsClearsAndRecallsHistory() throws Exception {
        // A single chunk wraps "OK" in SGR 32 and SGR 0, then the exit event reports code 0 after
        // 15 ms.
        routes.put("/api/terminal/stream", sse("chunk", "{\"text\":\"\\u001b[32mOK\\u001b[0m done\\n\"}", "exit", "{\"code\":0,\"elapsed_ms\":15}"));
        launch();
        click(R.id.navTabTerminal);
        assertTrue(visible(R.id.tabTerminalView));
        TextView console = a.findViewById(R.id.tvTerminalConsole);

        type(R.id.etTerminalCmd, "uptime -p");
        click(R.id.btnExecTerminal);
        // The command is sent as the "cmd" field of a JSON body.
        assertTrue(request("POST /api/terminal/stream").contains("\"cmd\":\"uptime -p\""));
        await("exit line", () -> console.getText().toString().contains("[Exit 0 in 15ms]"));
        String out = console.getText().toString();
        // Escape sequences are removed from the text, and the command is echoed after a prompt
        // line.
        assertTrue(out, out.contains("devuser@host:~$ uptime -p\nOK done\n"));
        // Colour survives as a span over the two characters of "OK".
        ForegroundColorSpan[] green = ((Spanned) console.getText()).getSpans(out.indexOf("OK"), out.indexOf("OK") + 2, ForegroundColorSpan.class);
        assertEquals(0xFF4ADE80, green[0].getForegroundColor());
        // Status returns to idle once the exit event arrives.
        assertEquals("● IDLE", shown(R.id.tvTermStatus));

        seen.clear();
        // The memory preset chip runs "free -h" through the same stream endpoint.
        click(R.id.chipTermMem);
        assertTrue(request("POST /api/terminal/stream").contains("\"cmd\":\"free -h\""));
        // Three pieces after splitting on the exit marker means the second run's exit line has
        // arrived.
        await("preset run done", () -> console.getText().toString().split("\\[Exit 0 in 15ms]").length == 3);

        // Prev walks from the newest command back to the oldest. Next walks forward, and going
        // past the newest leaves the field empty.
        click(R.id.btnTermHistoryPrev);
        assertEquals("free -h", shown(R.id.etTerminalCmd));
        click(R.id.btnTermHistoryPrev);
        assertEquals("uptime -p", shown(R.id.etTerminalCmd));
        click(R.id.btnTermHistoryNext);
        assertEquals("free -h", shown(R.id.etTerminalCmd));
        click(R.id.btnTermHistoryNext);
        assertEquals("", shown(R.id.etTerminalCmd));

        // A stream still running when Abort is pressed: the hub is told and no later output lands.
        // The chunk, padded by a comment line to the first 256 bytes, at once; the exit 3 s later.
        routes.put("/api/terminal/stream", new MockResponse().setHeader("Content-Type", "text/event-stream")
                .setBody(String.format("%-255s\n", "event: chunk\ndata: {\"text\":\"tick\\n\"}\n\n:")
                        + "event: exit\ndata: {\"code\":0,\"elapsed_ms\":900}\n\n").throttleBody(256, 3, TimeUnit.SECONDS));
        // The route above: the 255-character padded string plus "\n" is exactly 256 bytes, so the
        // first throttle chunk carries the tick event and a ':' comment line. The exit event is
        // held back 3 seconds.
        type(R.id.etTerminalCmd, "sleep 1");
        click(R.id.btnExecTerminal);
        // Waits until the status shows streaming and the first chunk has been drawn.
        await("streaming", () -> shown(R.id.tvTermStatus).equals("● STREAMING...") && console.getText().toString().contains("tick"));
        // Abort is pressed while the response is still open.
        click(R.id.btnTermAbort);
        // Abort also sends a POST to the hub's abort endpoint.
        request("POST /api/terminal/abort");
        // The abort marker and idle status are already set on return from the click, with no
        // waiting.
        assertTrue(console.getText().toString().contains("^C [Stream terminated by user]"));
        assertEquals("● IDLE", shown(R.id.tvTermStatus));
        // Idles for about one second before checking that no exit line from the aborted stream was
        // appended.
        for (int i = 0; i < 50; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        assertFalse(console.getText().toString().contains("[Exit 0 in 900ms]"));

        click(R.id.btnClearTerminal);
        // Clear replaces all output with the single ready banner.
        assertEquals("operator@host:~$ Ready for host directives.\n", console.getText().toString());
    }

    @Test
    public void systemTabShowsTelemetryAndSavesANewHubHost() throws Exception {
        // Memory, disk, daemon state and uptime. daemon_active=true drives the header status.
        routes.put("/api/telemetry", json(200, "{\"memory\":{\"percent\":42.5,\"available_mb\":2048,\"total_mb\":8192},"
                + "\"disk\":{\"percent\":61.0,\"free_gb\":40,\"total_gb\":100},\"antigravity\":{\"daemon_active\":true},\"uptime_formatted\":\"3 days\"}"));
        launch();
        // Telemetry is fetched at launch, before the System tab is opened.
        await("header status", () -> shown(R.id.tvStatusText).equals("DAEMON ONLINE"));

        click(R.id.navTabSystem);
        assertTrue(visible(R.id.tabSystemView));
        // The percent keeps one decimal: 42.5 shows as "42.5%", and 7.0 below as "7.0%".
        assertEquals("42.5%", shown(R.id.tvTelemetryMem));
        assertEquals("2048 MB available / 8192 MB total", shown(R.id.tvTelemetryMemSub));
        assertEquals("40 GB free / 100 GB total", shown(R.id.tvTelemetryDiskSub));
        assertEquals("Host Uptime: 3 days", shown(R.id.tvTelemetryUptime));

        // A second server stands in for a new hub host and is closed by try-with-resources.
        try (MockWebServer other = new MockWebServer()) {
            // A queued response serves exactly one request, which is the telemetry call made on
            // save.
            other.enqueue(json(200, "{\"memory\":{\"percent\":7.0}}"));
            other.start();
            String host = "127.0.0.1:" + other.getPort();
            // Surrounding spaces are added to check that the saved host is trimmed.
            type(R.id.etServerHost, " " + host + " ");
            click(R.id.btnSaveServerHost);
            assertEquals(host, prefs().getString("server_host", null));
            // Saving triggers a telemetry fetch from the new host. takeRequest returns null after
            // 5 s, which fails the test through getPath().
            assertEquals("/api/telemetry", other.takeRequest(5, TimeUnit.SECONDS).getPath());
            await("new host's telemetry", () -> shown(R.id.tvTelemetryMem).equals("7.0%"));
        }
    }

    // ── rules and error paths ────────────────────────────────────────────

    @Test
    public void terminalAnsiStylesAndHistoryEdges() throws Exception {
        // Bold+red until ESC[m, other CSI codes dropped, a colour with no reset runs to the end.
        routes.put("/api/terminal/stream", sse("chunk", "{\"text\":\"\\u001b[1;31mERR\\u001b[m ok \\u001b[2K\\u001b[34mblue\\u001b[1;0mplain\"}",
                "exit", "{\"code\":2,\"elapsed_ms\":1}"));
        // Opens on the default tab, but the terminal views are found by id without switching tabs.
        launch();
        TextView console = a.findViewById(R.id.tvTerminalConsole);

        // Prev with an empty history leaves the field unchanged.
        click(R.id.btnTermHistoryPrev); // no history yet: nothing happens
        assertEquals("", shown(R.id.etTerminalCmd));
        type(R.id.etTerminalCmd, "make");
        click(R.id.btnExecTerminal);
        await("exit 2", () -> console.getText().toString().contains("[Exit 2 in 1ms]"));
        String out = console.getText().toString();
        // Every escape sequence is removed, including ESC[2K, leaving only the printable text.
        assertTrue(out, out.contains("ERR ok blueplain"));
        Spanned s = (Spanned) console.getText();
        // Offsets of each word in the console. " ok " includes its spaces, so ok+1 to ok+3 covers
        // just "ok".
        int err = out.indexOf("ERR"), ok = out.indexOf(" ok "), blue = out.indexOf("blue"), plain = out.indexOf("plain");
        // SGR 1;31 sets both a colour span and a bold StyleSpan over "ERR".
        assertEquals(0xFFF87171, s.getSpans(err, err + 3, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(Typeface.BOLD, s.getSpans(err, err + 3, StyleSpan.class)[0].getStyle());
        // After ESC[m, "ok" carries no colour and no style.
        assertEquals(0, s.getSpans(ok + 1, ok + 3, ForegroundColorSpan.class).length);
        assertEquals(0, s.getSpans(ok + 1, ok + 3, StyleSpan.class).length);
        // ESC[34m colours "blue".
        assertEquals(0xFF60A5FA, s.getSpans(blue, blue + 4, ForegroundColorSpan.class)[0].getForegroundColor());
        // After ESC[1;0m, "plain" has neither colour nor bold.
        assertEquals(0, s.getSpans(plain, plain + 5, ForegroundColorSpan.class).length);
        assertEquals(0, s.getSpans(plain, plain + 5, StyleSpan.class).length);

        // History: a repeated command is stored once, Prev stops at the oldest, Next past the newest blanks.
        type(R.id.etTerminalCmd, "make");
        // Second "make" run. History should hold it once, giving make then ls.
        click(R.id.btnExecTerminal);
        type(R.id.etTerminalCmd, "ls");
        click(R.id.btnExecTerminal);
        // Three Prevs against two entries: the third stays at the oldest, "make".
        click(R.id.btnTermHistoryPrev);
        click(R.id.btnTermHistoryPrev);
        click(R.id.btnTermHistoryPrev);
        assertEquals("make", shown(R.id.etTerminalCmd));
        click(R.id.btnTermHistoryNext);
        assertEquals("ls", shown(R.id.etTerminalCmd));
        // The first Next past "ls" empties the field, and a second Next leaves it empty.
        click(R.id.btnTermHistoryNext);
        click(R.id.btnTermHistoryNext);
        assertEquals("", shown(R.id.etTerminalCmd));
        // Prev from the empty field returns to the newest entry.
        click(R.id.btnTermHistoryPrev);
        assertEquals("ls", shown(R.id.etTerminalCmd));
    }

    @Test
    public void sanitizeIpAddressesMasksAddressesAndPorts() {
        // Each IPv4 address is replaced by the same fixed host name, and a trailing ":port" is
        // removed with it.
        assertEquals("ssh sovereign-mesh.internal now, ping sovereign-mesh.internal",
                MainActivity.sanitizeIpAddresses("ssh 10.0.0.5:22 now, ping 192.168.1.20"));
        // A three-part version and a bare number are left unchanged, so only four-part dotted
        // forms are masked.
        assertEquals("version 1.2.3 and 5150", MainActivity.sanitizeIpAddresses("version 1.2.3 and 5150"));
        // null gives an empty string, not an exception.
        assertEquals("", MainActivity.sanitizeIpAddresses(null));
    }

    @Test
    public void emptyHostIsNotSaved() {
        launch();
        String before = prefs().getString("server_host", null);
        // Whitespace-only input trims to empty, so the stored host is left as it was and no toast
        // is shown.
        type(R.id.etServerHost, "   ");
        click(R.id.btnSaveServerHost);
        assertEquals(before, prefs().getString("server_host", null));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedHubCallShowsItsError() throws Exception {
        // The toast is the "Failed to load projects: " prefix followed by the error field from the
        // hub's JSON body.
        routes.put("/api/projects", json(500, "{\"error\":\"boom\"}"));
        launch();
        click(R.id.navTabProjects);
        await("error toast", () -> "Failed to load projects: boom".equals(ShadowToast.getTextOfLatestToast()));
    }
}
