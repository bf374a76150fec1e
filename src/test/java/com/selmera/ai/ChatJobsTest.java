/*
 * Drives the chat screen of the real MainActivity under Robolectric against a MockWebServer hub.
 * Before each test the server starts, the saved host preference is pointed at it and the activity
 * is launched. The dispatcher records every request in got and answers from the answers map, keyed
 * by path without its query. Tests script the SSE reply with stream() or reply(), click views,
 * pump the main looper through waitFor() until the UI settles, then check views, preferences,
 * started intents and the recorded request bodies.
 */
package com.selmera.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Chat screen jobs through the real MainActivity against a MockWebServer hub. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Stopped in stopHub after the activity has closed.
     */
    private final MockWebServer hub = new MockWebServer();
    /**
     * Concurrent because the dispatcher reads it on the server thread while tests replace answers
     * on the test thread.
     */
    private final Map<String, Function<RecordedRequest, MockResponse>> answers = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so bodies() can iterate it while new requests are being recorded.
     */
    private final List<RecordedRequest> got = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void startHub() throws Exception {
        hub.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                got.add(r);
                // The query is stripped, so a request to "/api/sessions?limit=20" matches the
                // "/api/sessions" key.
                Function<RecordedRequest, MockResponse> f = answers.get(r.getPath().split("\\?")[0]);
                // Unknown paths get a 404 whose JSON error text is "none".
                return f != null ? f.apply(r) : new MockResponse().setResponseCode(404).setBody("{\"error\":\"none\"}");
            }
        });
        hub.start();
        // Default projects answer for every test; the workspace picker test expects this entry to
        // appear as "/srv/app (App)".
        answers.put("/api/projects", r -> json("{\"tiers\":{\"core\":[{\"name\":\"App\",\"path\":\"/srv/app\"}]}}"));
        // commit() writes synchronously, so the host is saved before the activity is created and
        // reads it.
        prefs().edit().putString("server_host", "127.0.0.1:" + hub.getPort()).commit();
        launch();
    }

    @After
    public void stopHub() throws Exception {
        // The activity is closed before the server shuts down.
        controller.close();
        hub.shutdown();
    }

    // ── helpers ──

    private static SharedPreferences prefs() {
        // The preferences file the tests share with the app for host, model, workspace and
        // conversation id.
        return RuntimeEnvironment.getApplication().getSharedPreferences("antigravity_prefs", Context.MODE_PRIVATE);
    }

    private void launch() {
        // setup() carries the activity through create, start and resume, so its views are ready to
        // click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static String obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        // Values keep their JSON types, so 2.5 goes out as a number and not as a string.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o.toString();
    }

    /** Pairs of SSE event type and JSON data. */
    private void stream(String... events) {
        StringBuilder sb = new StringBuilder();
        // Each pair becomes an "event:" line, a "data:" line and a blank line; the whole script is
        // sent in one response, after which the server closes the stream.
        for (int i = 0; i < events.length; i += 2) sb.append("event: ").append(events[i]).append("\ndata: ").append(events[i + 1]).append("\n\n");
        // The lambda captures this builder; a later stream() call replaces the map entry.
        answers.put("/api/chat/stream", r -> new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sb.toString()));
    }

    /** The stream answers this whole reply at once. */
    private void reply(String text) throws Exception {
        // The done event repeats the text, and its 1.0 seconds and 5 tokens give the badge that
        // send() waits for.
        stream("delta", obj("text", text), "done", obj("text", text, "conversation_id", "conv-1", "elapsed_seconds", 1.0, "total_tokens", 5));
    }

    private void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Up to 150 rounds of 20 ms, about three seconds, each idling the main looper so that
        // callbacks posted from OkHttp threads run.
        for (int i = 0; i < 150 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Fails the test rather than returning silently when the condition never holds.
        assertTrue("timed out", cond.getAsBoolean());
    }

    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    private View lastCard() {
        ViewGroup chat = v(R.id.layoutChatContainer);
        // The newest card is the last child.
        return chat.getChildAt(chat.getChildCount() - 1);
    }

    private String badge(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types and sends a prompt, then waits until the reply card shows its final badge. */
    private View send(String prompt) throws InterruptedException {
        ((EditText) v(R.id.etChatInput)).setText(prompt);
        // Sending adds the user card and then the reply card, so lastCard() right after the click
        // is the reply card.
        v(R.id.btnSendChat).performClick();
        View card = lastCard();
        // An "ERROR" badge also ends the wait, so failure paths return the card instead of timing
        // out.
        waitFor(() -> text(card, R.id.tvTokenBadge).contains("TOKENS") || text(card, R.id.tvTokenBadge).equals("ERROR"));
        return card;
    }

    private List<JSONObject> bodies(String path) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // The body buffer is cloned so that reading it does not consume it, and later calls can
        // read it again.
        for (RecordedRequest r : got) if (r.getPath().equals(path)) out.add(new JSONObject(r.getBody().clone().readUtf8()));
        return out;
    }

    private JSONObject lastChat() throws Exception {
        List<JSONObject> b = bodies("/api/chat/stream");
        return b.get(b.size() - 1);
    }

    private String clipboard() {
        // Reads the text of the first item of the current primary clip.
        return a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    // ── chat ──

    @Test
    public void promptStreamsReplyWithThinkingToolsAndBadge() throws Exception {
        ViewGroup chat = v(R.id.layoutChatContainer);
        int before = chat.getChildCount();
        ((EditText) v(R.id.etChatInput)).setText("   ");
        v(R.id.btnSendChat).performClick();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("an empty input adds nothing", before, chat.getChildCount());
        assertTrue(bodies("/api/chat/stream").isEmpty());

        // Scripts a full turn: init, thought, tool start and finish, two deltas, then a done event
        // whose empty text leaves the joined deltas as the reply.
        stream("init", obj("conversation_id", "conv-1"),
                "thought", obj("text", "Checking disk"),
                "tool_start", obj("tool", "bash", "parameters", "{\"cmd\":\"df -h\"}"),
                "tool_done", obj("tool", "bash", "output", "/dev/sda1 40%"),
                "delta", obj("text", "Disk is "),
                "delta", obj("text", "fine."),
                "done", obj("text", "", "conversation_id", "conv-1", "elapsed_seconds", 2.5, "total_tokens", 42));
        View card = send("check disk");

        assertEquals("check disk", text(chat.getChildAt(chat.getChildCount() - 2), R.id.tvUserText));
        assertEquals("Disk is fine.", text(card, R.id.tvAssistantText));
        // Formatted with the default locale, so the decimal separator matches the one the app
        // uses.
        assertEquals(String.format(Locale.getDefault(), "%.1fs // %d TOKENS", 2.5, 42), text(card, R.id.tvTokenBadge));
        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutThinkingCard).getVisibility());
        assertEquals("Checking disk", text(card, R.id.tvThinkingContent));
        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutToolsCard).getVisibility());
        assertEquals("Parameters:\n{\"cmd\":\"df -h\"}\n\nOutput:\n/dev/sda1 40%", text(card, R.id.tvToolsContent));
        // Without delegation wording in the reply, the agent working card stays hidden.
        assertEquals("no delegation words", View.GONE, card.findViewById(R.id.layoutAgentWorkingCard).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.btnCopyResponse).getVisibility());
        assertEquals(View.GONE, v(R.id.btnStopGeneration).getVisibility());
        assertTrue(v(R.id.btnSendChat).isEnabled());
        assertEquals("conv-1", prefs().getString("last_conversation_id", null));

        JSONObject body = lastChat();
        assertEquals("check disk", body.getString("prompt"));
        // On a first run the body carries the default model, mode and workspace, and a null
        // conversation id.
        assertEquals("gemini-3.8-flash-high", body.getString("model"));
        assertEquals("accept-edits", body.getString("mode"));
        assertEquals("/home/operator", body.getString("workspace"));
        assertTrue(body.isNull("conversation_id"));
    }

    @Test
    public void failedStreamFallsBackToPlainChatThenRetriesOnFreshConversation() throws Exception {
        // The first turn stores conv-1 as the last conversation id.
        reply("first");
        send("hello");
        // From here on the stream answers 500, which pushes the app to the plain /api/chat
        // request.
        answers.put("/api/chat/stream", r -> json("{\"error\":\"stream down\"}").setResponseCode(500));
        String answer = obj("response", "Fallback answer", "conversation_id", "conv-2", "elapsed_seconds", 3.0, "total_tokens", 7);
        // Answers 409 to any body that still holds conv-1, so only a retry without the old id
        // succeeds.
        answers.put("/api/chat", r -> r.getBody().clone().readUtf8().contains("conv-1")
                ? json("{\"error\":\"session locked\"}").setResponseCode(409) : json(answer));

        View card = send("status please");

        assertEquals("Fallback answer", text(card, R.id.tvAssistantText));
        assertEquals(String.format(Locale.getDefault(), "%.1fs // %d TOKENS", 3.0, 7), text(card, R.id.tvTokenBadge));
        List<JSONObject> plain = bodies("/api/chat");
        // Two plain requests: the first, carrying conv-1, is rejected; the second, with a null id,
        // succeeds and saves conv-2.
        assertEquals(2, plain.size());
        assertEquals("status please", plain.get(0).getString("prompt"));
        assertEquals("conv-1", plain.get(0).getString("conversation_id"));
        assertEquals("status please", plain.get(1).getString("prompt"));
        assertTrue(plain.get(1).isNull("conversation_id"));
        assertEquals("conv-2", prefs().getString("last_conversation_id", null));
    }

    @Test
    public void stopGenerationHaltsWithoutResendingPrompt() throws Exception {
        // NO_RESPONSE keeps the stream request pending, so only the stop button can end the turn.
        answers.put("/api/chat/stream", r -> new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        ((EditText) v(R.id.etChatInput)).setText("long job");
        v(R.id.btnSendChat).performClick();
        assertEquals(View.VISIBLE, v(R.id.btnStopGeneration).getVisibility());
        assertFalse(v(R.id.btnSendChat).isEnabled());
        // The stop is clicked only after the server has seen the stream request.
        waitFor(() -> got.stream().anyMatch(r -> r.getPath().equals("/api/chat/stream")));

        v(R.id.btnStopGeneration).performClick();
        // About half a second of looper pumping, enough for any fallback request to be sent if
        // stopping triggered one.
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        assertEquals("Stream halted by user", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, v(R.id.btnStopGeneration).getVisibility());
        assertTrue(v(R.id.btnSendChat).isEnabled());
        // No plain chat fallback may follow a user stop.
        assertTrue("the prompt was sent again", bodies("/api/chat").isEmpty());
        assertEquals(1, bodies("/api/chat/stream").size());
    }

    // ── reply actions ──

    @Test
    public void replyCopyShareAndSpeak() throws Exception {
        // The reply holds markdown; copy and share keep it raw, while the spoken text drops the
        // asterisks.
        reply("**Build** passed");
        View card = send("build");

        card.findViewById(R.id.btnCopyResponse).performClick();
        assertEquals("**Build** passed", clipboard());

        card.findViewById(R.id.btnShareResponse).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("**Build** passed", share.getStringExtra(Intent.EXTRA_TEXT));

        // Hub TTS: the player streams the hub's /api/tts URL with the speech text.
        List<String> sources = new ArrayList<>();
        // Records the data source of each prepared player through its private "dataSource" field
        // and reports a five-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ReflectionHelpers.getField(ds, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        TextView speak = card.findViewById(R.id.btnSpeakResponse);
        speak.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Stop", speak.getText().toString());
        assertEquals(1, sources.size());
        assertTrue(sources.get(0), sources.get(0).startsWith("http://127.0.0.1:" + hub.getPort() + "/api/tts?"));
        // The space is encoded as %20 and the markdown asterisks are gone.
        assertTrue(sources.get(0), sources.get(0).contains("text=Build%20passed"));
        speak.performClick();
        assertEquals("Speak", speak.getText().toString());

        // Local engine when the hub stream cannot be opened.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // The engine must report a successful init before it accepts text to speak.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speak.performClick();
        assertEquals("Build passed", shadowOf(tts).getLastSpokenText());
    }

    // ── dispatch card ──

    @Test
    public void dispatchCardSendsCopiesAndEdits() throws Exception {
        // A bracketed dispatch tag is removed from the shown text and turned into the dispatch
        // card's channel, recipient, name and body.
        reply("Draft ready. [MONARCH_DISPATCH: channel=\"sms\" recipient=\"+15550100\" name=\"Ana\" body=\"Meet at 5\"]");
        View card = send("text Ana");

        assertEquals("Draft ready.", text(card, R.id.tvAssistantText));
        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutDispatchCard).getVisibility());
        assertEquals("SMS", text(card, R.id.tvDispatchChannel));
        assertEquals("To: Ana (+15550100)", text(card, R.id.tvDispatchRecipient));
        assertEquals("Meet at 5", text(card, R.id.tvDispatchBody));

        // The SMS send button opens a SENDTO intent carrying the body as "sms_body".
        card.findViewById(R.id.btnSendDispatch).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+15550100", sms.getDataString());
        assertEquals("Meet at 5", sms.getStringExtra("sms_body"));

        card.findViewById(R.id.btnCopyDispatch).performClick();
        assertEquals("Meet at 5", clipboard());
        card.findViewById(R.id.btnEditDispatch).performClick();
        assertEquals("Meet at 5", ((EditText) v(R.id.etChatInput)).getText().toString());

        // The fenced JSON form is parsed too; the expected link shows the number with spaces and
        // the plus sign removed and the text form-encoded.
        reply("```monarch-dispatch\n{\"channel\":\"whatsapp\",\"recipient\":\"+1 555 0101\",\"body\":\"On my way\"}\n```");
        View wa = send("tell Bo");
        assertEquals("Send on WhatsApp", text(wa, R.id.btnSendDispatch));
        wa.findViewById(R.id.btnSendDispatch).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.whatsapp", intent.getPackage());
        assertEquals("https://api.whatsapp.com/send?phone=15550101&text=On+my+way", intent.getDataString());

        // The shorter DISPATCH tag is recognised as well, with its subject carried into the email
        // intent.
        reply("[DISPATCH: channel=\"email\" recipient=\"ops@example.com\" subject=\"Report\" body=\"All green\"]");
        View mail = send("mail ops");
        mail.findViewById(R.id.btnSendDispatch).performClick();
        Intent email = shadowOf(a).getNextStartedActivity();
        assertEquals("mailto:ops@example.com", email.getDataString());
        assertEquals("Report", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("All green", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ── agent delegation card ──

    @Test
    public void delegationCardChecksLiveStatusAndOpensFleet() throws Exception {
        // The live status lists one active task, which the status check is expected to show.
        answers.put("/api/agents", r -> json("{\"active_count\":1,\"active_tasks\":[{\"process\":\"coder: refactor api\"}],\"fleet\":[]}"));
        // The delegation wording alone makes the agent working card appear.
        reply("I delegated to the coder agent and will get back to you.");
        View card = send("refactor the api");

        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutAgentWorkingCard).getVisibility());
        assertEquals("TASK IN PROGRESS", text(card, R.id.tvWorkingAgentBadge));

        card.findViewById(R.id.btnCheckAgentStatus).performClick();
        // After the status fetch the badge reflects active_count.
        waitFor(() -> text(card, R.id.tvWorkingAgentBadge).equals("ACTIVE (1)"));
        assertEquals("1 agent task(s) active: coder: refactor api", text(card, R.id.tvWorkingAgentPrompt));

        card.findViewById(R.id.btnViewAgentFleet).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertNotNull(sheet.findViewById(R.id.cardAgentCoder));
        // The fleet sheet fetches agents itself and fills its active chip from the count.
        waitFor(() -> ((TextView) sheet.findViewById(R.id.tvFleetActiveChip)).getText().toString().equals("1 AGENTS ACTIVE"));
    }

    // ── starters and new session ──

    @Test
    public void starterSendsPresetPromptAndNewSessionResets() throws Exception {
        reply("All healthy.");
        // A starter chip sends its preset prompt without any typing.
        v(R.id.chipStarterHealth).performClick();
        View card = lastCard();
        waitFor(() -> text(card, R.id.tvTokenBadge).contains("TOKENS"));
        assertTrue(lastChat().getString("prompt").startsWith("Run full system audit (memory, CPU, disk, Tailscale)"));
        assertEquals("conv-1", prefs().getString("last_conversation_id", null));

        // A new chat leaves only the welcome card and removes the saved conversation id.
        v(R.id.btnHeaderNewChat).performClick();
        ViewGroup chat = v(R.id.layoutChatContainer);
        assertEquals(1, chat.getChildCount());
        assertEquals(v(R.id.cardWelcome), chat.getChildAt(0));
        assertEquals(View.VISIBLE, v(R.id.cardWelcome).getVisibility());
        assertFalse(prefs().contains("last_conversation_id"));

        send("next");
        assertTrue("new session sends no old id", lastChat().isNull("conversation_id"));
    }

    // ── pickers, and their persistence ──

    @Test
    public void modelModeWorkspaceGoWithNextChatAndSurviveRestart() throws Exception {
        // Item 4 of the model list is the model whose badge and preference value are checked next.
        v(R.id.btnSelectModel).performClick();
        AlertDialog models = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(models).clickOnItem(4);
        assertEquals("Sonnet 4.6", badge(R.id.tvActiveModelBadge));
        assertEquals("claude-sonnet-4-6", prefs().getString("current_model", null));

        // One toggle from the default mode switches to plan mode.
        v(R.id.btnToggleMode).performClick();
        assertEquals("PLAN ONLY", badge(R.id.tvActiveModeBadge));

        v(R.id.btnSelectWorkspace).performClick();
        // The workspace list opens only after projects are fetched, so the test waits for a new
        // dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != models);
        AlertDialog spaces = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("/srv/app (App)", spaces.getListView().getAdapter().getItem(1).toString());
        shadowOf(spaces).clickOnItem(1);
        assertEquals("/srv/app", prefs().getString("current_workspace", null));

        reply("ok");
        // The second round runs after a restart and checks that model, mode and workspace were
        // restored from preferences.
        for (int round = 0; round < 2; round++) {
            assertEquals("Sonnet 4.6", badge(R.id.tvActiveModelBadge));
            assertEquals("PLAN ONLY", badge(R.id.tvActiveModeBadge));
            assertEquals("app", badge(R.id.tvActiveWorkspaceBadge));
            send("plan it");
            JSONObject body = lastChat();
            assertEquals("claude-sonnet-4-6", body.getString("model"));
            assertEquals("plan", body.getString("mode"));
            assertEquals("/srv/app", body.getString("workspace"));
            // With this model the body sends effort as null.
            assertTrue(body.isNull("effort"));
            if (round == 0) {
                controller.close(); // the second round runs in a restarted activity
                launch();
            }
        }
    }

    @Test
    public void agentPickerTagsPromptsAndTogglesOff() throws Exception {
        // The fleet answer marks the coder as WORKING, which the sheet's badge must show.
        answers.put("/api/agents", r -> json("{\"active_count\":0,\"fleet\":[{\"id\":\"coder\",\"status\":\"WORKING\"}]}"));
        v(R.id.btnSelectAgent).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Checks that the sheet offers all seven agent cards.
        int[] cards = {R.id.cardAgentArchitect, R.id.cardAgentCoder, R.id.cardAgentDesigner, R.id.cardAgentQA,
                R.id.cardAgentResearcher, R.id.cardAgentEngineer, R.id.cardAgentSentinel};
        for (int id : cards) assertNotNull(sheet.findViewById(id));
        waitFor(() -> ((TextView) sheet.findViewById(R.id.badgeStatusCoder)).getText().toString().equals("WORKING"));

        // Picking an agent closes the sheet, shows its tag and switches the model badge to that
        // agent's model.
        sheet.findViewById(R.id.cardAgentCoder).performClick();
        assertFalse(sheet.isShowing());
        assertEquals("@coder", badge(R.id.tvActiveAgentBadge));
        assertEquals("Opus Thinking", badge(R.id.tvActiveModelBadge));

        reply("ok");
        send("fix the bug");
        // The chosen agent's tag is prefixed to an untagged prompt, and the request carries its
        // model.
        assertEquals("@coder fix the bug", lastChat().getString("prompt"));
        assertEquals("claude-opus-4-6-thinking", lastChat().getString("model"));
        send("@qa review it");
        // A prompt that already starts with a tag is sent unchanged.
        assertEquals("an explicit tag is kept alone", "@qa review it", lastChat().getString("prompt"));

        v(R.id.btnSelectAgent).performClick();
        // Picking the active agent again clears the selection back to Auto Fleet.
        ShadowDialog.getLatestDialog().findViewById(R.id.cardAgentCoder).performClick();
        assertEquals("Auto Fleet", badge(R.id.tvActiveAgentBadge));
        send("plain");
        assertEquals("plain", lastChat().getString("prompt"));
    }
}
