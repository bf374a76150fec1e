/*
 * Wraps every call the app makes to the hub. One-shot requests go through send(), which enqueues
 * the call on an OkHttpClient, reads and parses the body on OkHttp's worker thread, then posts a
 * single ok or err result through the main-thread Handler. Chat and terminal streams are anonymous
 * Stream subclasses whose handle() maps SSE event types to callback methods. Stream keeps
 * cancelled and finished flags that drop any later event or error once the stream has ended. The
 * host is read each time a URL is built, so setHost affects only requests started afterwards.
 * Network error texts pass through unreachable() before they reach callers.
 */
package com.selmera.ai;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * MonarchHubClient - HTTP client of the Monarch Hub.
 *
 * 1. Plain JSON requests and two SSE streams (chat, terminal) over one shared OkHttpClient.
 * 2. Every callback runs on the main thread, exactly once per request.
 * 3. Nothing is called back after a stream is cancelled or the terminal is aborted.
 * 4. Error texts never contain the hub's host or address.
 */
public class MonarchHubClient {

    /**
     * Media type of every body built by json().
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Bound to the main looper; post() routes every callback through it, so callers may touch
     * views directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * STREAM and CHAT are derived from this client with newBuilder(), so all three share its
     * connection pool and dispatcher and differ only in read timeout.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /** SSE streams may stay silent for a long time, so they never time out on reads. */
    private static final OkHttpClient STREAM = HTTP.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build();
    /** The non-streaming chat holds the whole agent run inside one request. */
    private static final OkHttpClient CHAT = HTTP.newBuilder().readTimeout(10, TimeUnit.MINUTES).build();

    /**
     * Volatile because unreachable() and the URL builders read it on OkHttp worker threads while
     * setHost may write it elsewhere; it holds "host:port" with any scheme and trailing slashes
     * stripped by normalize().
     */
    private volatile String host;
    /** Running terminal streams; touched on the main thread only. */
    private final List<Stream> terminals = new ArrayList<>();

    /**
     * @param context unused; kept for the callers' signature.
     * @param host the hub as "ip:port", without a scheme.
     */
    public MonarchHubClient(Context context, String host) {
        // A null host is stored as the empty string.
        this.host = normalize(host);
    }

    // ── host and URLs ─────────────────────────────────────────────────────

    public String getHost() {
        return host;
    }

    /** Changes the host in place; later requests use it. */
    public void setHost(String host) {
        this.host = normalize(host);
    }

    /** "http://host:port", without a trailing slash. */
    public String getHubUrl() {
        // Callers append paths that begin with "/".
        return "http://" + host;
    }

    public String getTtsUrl(String text, String voice) {
        // Both query values go through Uri.encode, so a space becomes %20 rather than "+".
        return getHubUrl() + "/api/tts?voice=" + Uri.encode(voice) + "&text=" + Uri.encode(text);
    }

    public String getMediaViewUrl(String relPath) {
        return getHubUrl() + "/api/media/view?path=" + Uri.encode(relPath);
    }

    /** Drops pooled connections, so the next request opens a fresh one. */
    public void evictConnectionPool() {
        // The pool is shared with STREAM and CHAT, so connections of all three clients are
        // dropped.
        HTTP.connectionPool().evictAll();
    }

    // ── chat ──────────────────────────────────────────────────────────────

    /** Streams a chat turn. Cancelling the returned EventSource stops all further callbacks. */
    public EventSource dispatchChatStream(String prompt, String conversationId, String mode, String effort,
                                          String model, String workspace, StreamCallback callback) {
        // The Stream itself is returned as the EventSource; handle() returns true for "done" and
        // "error", which finishes the stream so later events are ignored.
        return new Stream() {
            @Override
            boolean handle(String type, JSONObject d) {
                switch (type) {
                    // str() yields "" for missing or null keys, so no callback receives a null
                    // string.
                    case "init": callback.onInit(str(d, "conversation_id")); return false;
                    case "thought": callback.onThought(str(d, "text")); return false;
                    case "tool_start": callback.onToolStart(str(d, "tool"), str(d, "parameters")); return false;
                    case "tool_done": callback.onToolDone(str(d, "tool"), str(d, "output")); return false;
                    case "delta": callback.onTextDelta(str(d, "text")); return false;
                    case "done":
                        callback.onComplete(str(d, "text"), str(d, "conversation_id"),
                                d.optDouble("elapsed_seconds", 0), d.optLong("total_tokens"));
                        return true;
                    // errorText falls back to "Hub error" when the event has no error text.
                    case "error": callback.onError(errorText(d)); return true;
                    default: return false;
                }
            }

            @Override
            void fail(String error) {
                // Transport failures, non-2xx statuses and an early close all arrive here, through
                // the same onError that an "error" event uses.
                callback.onError(error);
            }
        }.open("/api/chat/stream", chatBody(prompt, conversationId, mode, effort, model, workspace));
    }

    /** Non-streaming chat turn, used as the fallback when the stream fails. */
    public void dispatchChat(String prompt, String conversationId, String mode, String effort,
                             String model, String workspace, ChatCallback callback) {
        // Sends the same body as the stream; missing "thoughts" or "tool_outputs" arrays become
        // empty lists through strings().
        send(CHAT, "/api/chat", chatBody(prompt, conversationId, mode, effort, model, workspace), OBJECT,
                d -> callback.onSuccess(str(d, "response"), str(d, "conversation_id"),
                        d.optDouble("elapsed_seconds", 0), d.optLong("total_tokens"),
                        strings(d.optJSONArray("thoughts")), strings(d.optJSONArray("tool_outputs"))),
                callback::onError);
    }

    // ── sessions and hub data ─────────────────────────────────────────────

    /** Accepts {"sessions":[...]} or a bare array. */
    public void getSessions(int limit, SessionsCallback callback) {
        // A custom parser replaces OBJECT because the payload may be either an object or an array.
        send(HTTP, "/api/sessions?limit=" + limit, null, text -> {
            Object value = new JSONTokener(text).nextValue();
            if (value instanceof JSONObject) {
                JSONArray sessions = ((JSONObject) value).optJSONArray("sessions");
                // An object without a "sessions" array yields an empty list, not an error.
                value = sessions != null ? sessions : new JSONArray();
            }
            // A bare string or number lands here; send() reports the JSONException as "Invalid hub
            // response".
            if (!(value instanceof JSONArray)) throw new JSONException("Unexpected sessions payload");
            JSONArray array = (JSONArray) value;
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject session = array.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (session != null) list.add(session);
            }
            return list;
        }, callback::onSuccess, callback::onError);
    }

    public void getSessionDetails(String conversationId, SessionDetailsCallback callback) {
        // Encoding keeps the id in one path segment; a "/" becomes %2F.
        getJson("/api/sessions/" + Uri.encode(conversationId), callback::onSuccess, callback::onError);
    }

    public void getProjects(ProjectsCallback callback) {
        getJson("/api/projects", callback::onSuccess, callback::onError);
    }

    public void getFleetAgents(FleetAgentsCallback callback) {
        getJson("/api/agents", callback::onSuccess, callback::onError);
    }

    public void getSharedMedia(MediaCallback callback) {
        getJson("/api/media", callback::onSuccess, callback::onError);
    }

    public void getSkills(SkillsCallback callback) {
        getJson("/api/skills", callback::onSuccess, callback::onError);
    }

    /** Sends the bytes as the multipart field "file"; the hub's scan verdict comes back as the error. */
    public void uploadFile(String filename, byte[] data, String mimeType, UploadCallback callback) {
        // MediaType.parse returns null for a malformed type string, and the part is then sent
        // without a Content-Type.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", filename, RequestBody.create(data, MediaType.parse(mimeType)))
                .build();
        // A non-null body makes send() issue a POST.
        send(HTTP, "/api/upload", body, OBJECT, callback::onSuccess, callback::onError);
    }

    // ── terminal ──────────────────────────────────────────────────────────

    /** Runs a shell command on the hub, streaming its output. */
    public void streamTerminal(String cmd, String workspace, TerminalStreamCallback callback) {
        Stream stream = new Stream() {
            @Override
            boolean handle(String type, JSONObject d) {
                switch (type) {
                    case "chunk": callback.onChunk(str(d, "text")); return false;
                    case "exit": callback.onDone(d.optInt("code"), d.optLong("elapsed_ms")); return true;
                    case "error": callback.onError(errorText(d)); return true;
                    default: return false;
                }
            }

            @Override
            void fail(String error) {
                callback.onError(error);
            }
        };
        // Registered before open() so that abortTerminal can reach it; finish() removes it again
        // once an exit, error or failure ends it.
        terminals.add(stream);
        stream.open("/api/terminal/stream", json("cmd", cmd, "cwd", workspace));
    }

    /** Stops the running terminal streams without further callbacks and asks the hub to kill them. */
    public void abortTerminal() {
        // cancel() sets each stream's cancelled flag, so events already queued on the main thread
        // are dropped as well.
        for (Stream stream : new ArrayList<>(terminals)) stream.cancel();
        terminals.clear();
        // The abort is fire-and-forget: the parser returns null and both sinks ignore the outcome.
        send(HTTP, "/api/terminal/abort", json(), text -> null, value -> { }, error -> { });
    }

    // ── telemetry, usage, notifications ───────────────────────────────────

    public void getSystemTelemetry(TelemetryCallback callback) {
        getJson("/api/telemetry", callback::onSuccess, callback::onError);
    }

    public void getUsageMetrics(UsageCallback callback) {
        getJson("/api/usage", callback::onSuccess, callback::onError);
    }

    public void resetCooldown(UsageCallback callback) {
        send(HTTP, "/api/usage/reset-cooldown", json(), OBJECT, callback::onSuccess, callback::onError);
    }

    /** category "all" means no filter. */
    public void getNotifications(String category, NotificationsCallback callback) {
        // The category is passed through as is, so "all" goes out as category=all.
        getJson("/api/notifications?category=" + Uri.encode(category), callback::onSuccess, callback::onError);
    }

    /** Acks one notification by key, or all of them (key may then be null). */
    public void ackNotifications(String key, boolean all, AckCallback callback) {
        // With all set and key null, the body carries "id": null; the parser ignores the reply
        // body, so any 2xx status counts as success.
        send(HTTP, "/api/notifications/ack", json("id", key, "all", all), text -> null,
                value -> callback.onSuccess(), callback::onError);
    }

    // ── app update ────────────────────────────────────────────────────────

    public void checkAppUpdate(UpdateCallback callback) {
        getJson("/api/app/version", callback::onSuccess, callback::onError);
    }

    /** Downloads to destination; a URL starting with "/" is resolved against the hub. */
    public void downloadApk(String url, File destination, DownloadProgressCallback callback) {
        Request request;
        try {
            // A path starting with "/" is prefixed with getHubUrl(); anything else is used
            // unchanged, and a malformed URL makes the builder throw IllegalArgumentException.
            request = new Request.Builder().url(url.startsWith("/") ? getHubUrl() + url : url).build();
        } catch (IllegalArgumentException e) {
            post(() -> callback.onError("Invalid download URL"));
            return;
        }
        HTTP.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = unreachable(e);
                post(() -> callback.onError(error));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // hubError prefers the hub's "error" field and otherwise reports the
                        // status code.
                        String error = hubError(response.code(), body != null ? body.string() : "");
                        post(() -> callback.onError(error));
                        return;
                    }
                    // contentLength is -1 when the length is unknown, which the percent and size
                    // logic below handles.
                    long total = body.contentLength();
                    long done = 0;
                    int lastPercent = -1;
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(destination)) {
                        byte[] buffer = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            // With a known total of 1,000,000 bytes, ten 64 KiB reads make 655,360
                            // bytes done, so percent is 65. Progress is posted only when percent
                            // changes, so there are at most 101 posts. With an unknown length
                            // percent stays 0, so only the first chunk posts.
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                long downloaded = done;
                                // With no known length, the size reported is the bytes written so
                                // far.
                                long size = total > 0 ? total : done;
                                post(() -> callback.onProgress(percent, downloaded, size));
                            }
                        }
                    }
                    // Posted after try-with-resources has closed both streams, so the file is
                    // complete on disk when onComplete runs.
                    post(() -> callback.onComplete(destination));
                } catch (IOException e) {
                    // Covers read and write failures, including a destination that cannot be
                    // opened; the partial file is deleted so no truncated file is left behind.
                    destination.delete();
                    String error = unreachable(e);
                    post(() -> callback.onError(error));
                }
            }
        });
    }

    // ── plumbing ──────────────────────────────────────────────────────────

    private interface Parser<T> {
        /**
         * A JSONException thrown here is turned by send() into "Invalid hub response".
         */
        T parse(String body) throws JSONException;
    }

    private interface Sink<T> {
        /**
         * Receives either the parsed value or an error text on the main thread.
         */
        void accept(T value);
    }

    /**
     * Used by most endpoints; a reply that is not a JSON object, an empty body included, fails to
     * parse.
     */
    private static final Parser<JSONObject> OBJECT = text -> new JSONObject(text);

    private void getJson(String path, Sink<JSONObject> ok, Sink<String> err) {
        // The null body makes this a GET.
        send(HTTP, path, null, OBJECT, ok, err);
    }

    /** GET when body is null, else POST; delivers ok or err once on the main thread. */
    private <T> void send(OkHttpClient http, String path, RequestBody body, Parser<T> parser,
                          Sink<T> ok, Sink<String> err) {
        Request.Builder builder = new Request.Builder();
        try {
            // The host is read here, so a setHost call affects only requests built after it.
            builder.url(getHubUrl() + path);
        } catch (IllegalArgumentException e) {
            // Posted rather than called directly, so err still runs on the main thread and only
            // after send() has returned.
            post(() -> err.accept("Invalid hub address"));
            return;
        }
        if (body != null) builder.post(body);
        http.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String error = unreachable(e);
                post(() -> err.accept(error));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Exactly one of value or error ends up set, except that a parser may legitimately
                // return null as its value.
                T value = null;
                String error = null;
                try (ResponseBody responseBody = response.body()) {
                    String text = responseBody != null ? responseBody.string() : "";
                    // A 2xx status parses the body; any other status becomes an error text even
                    // when the body is valid JSON.
                    if (response.isSuccessful()) value = parser.parse(text);
                    else error = hubError(response.code(), text);
                } catch (IOException e) {
                    error = unreachable(e);
                } catch (JSONException e) {
                    error = "Invalid hub response";
                }
                // The lambda below needs effectively final copies of the two results.
                T result = value;
                String failure = error;
                post(() -> {
                    // The null check on failure, not on result, decides the outcome, so a null
                    // value from parsers such as the ack parser still reaches ok.
                    if (failure == null) ok.accept(result);
                    else err.accept(failure);
                });
            }
        });
    }

    /**
     * One SSE request. Events reach handle() on the main thread until it returns true, fail() is
     * called, or the stream is cancelled.
     */
    private abstract class Stream extends EventSourceListener implements EventSource {
        /**
         * Stays null when the URL cannot be built, and request() then returns null.
         */
        private Request request;
        private EventSource source;
        /**
         * Volatile because cancel() may run on any thread while the checks run in runnables on the
         * main thread.
         */
        private volatile boolean cancelled;
        /**
         * Read and written only inside runnables on the main thread, so it needs no
         * synchronisation.
         */
        private boolean finished;

        /** Handles one event; returns true when it ended the stream. */
        abstract boolean handle(String type, JSONObject data);

        /**
         * Runs at most once, and only while the stream is neither cancelled nor finished.
         */
        abstract void fail(String error);

        /**
         * Returns this so that dispatchChatStream can hand the stream back as its EventSource.
         */
        Stream open(String path, RequestBody body) {
            try {
                request = new Request.Builder().url(getHubUrl() + path)
                        .header("Accept", "text/event-stream").post(body).build();
            } catch (IllegalArgumentException e) {
                // end() posts, so the error reaches the caller on the main thread after open() has
                // returned.
                end("Invalid hub address");
                return this;
            }
            // STREAM has no read timeout; the event source connects in the background and calls
            // the listener methods on worker threads.
            source = EventSources.createFactory(STREAM).newEventSource(request, this);
            return this;
        }

        @Override
        public Request request() {
            return request;
        }

        @Override
        public void cancel() {
            // The flag is set before the source is cancelled, so runnables already posted drop
            // themselves; source is null when open() failed.
            cancelled = true;
            if (source != null) source.cancel();
        }

        @Override
        public void onEvent(EventSource eventSource, String id, String type, String data) {
            JSONObject json;
            try {
                // Data that is not a JSON object becomes an empty object, so handle() sees "" for
                // every key.
                json = new JSONObject(data);
            } catch (JSONException e) {
                json = new JSONObject();
            }
            JSONObject payload = json;
            post(() -> {
                // String.valueOf turns a missing event type into "null", which both handle()
                // switches ignore through their default case.
                if (!cancelled && !finished && handle(String.valueOf(type), payload)) finish();
            });
        }

        @Override
        public void onClosed(EventSource eventSource) {
            // Events are posted in arrival order, so after a "done" or "exit" event finish() has
            // already run and this error is dropped. A hub that closes without either event gets
            // this error.
            end("Hub closed the stream before it finished");
        }

        @Override
        public void onFailure(EventSource eventSource, Throwable t, Response response) {
            // An error status carries the hub's own error text in its body; anything else is a
            // transport failure.
            if (response != null && !response.isSuccessful()) {
                String text = "";
                try {
                    ResponseBody body = response.body();
                    if (body != null) text = body.string();
                } catch (IOException ignored) {
                }
                end(hubError(response.code(), text));
            } else {
                // The throwable may be null, hence the fixed fallback text.
                end(t != null ? unreachable(t) : "Hub stream failed");
            }
        }

        private void end(String error) {
            post(() -> {
                // Ensures fail() runs at most once, and never after a cancel or a finishing event.
                if (cancelled || finished) return;
                finish();
                fail(error);
            });
        }

        private void finish() {
            finished = true;
            // Removing the stream is a no-op for chat streams, which are never added to terminals.
            terminals.remove(this);
            // Cancelling the source closes the connection so that no more events arrive.
            if (source != null) source.cancel();
        }
    }

    private static void post(Runnable runnable) {
        // Runnables run on the main thread in the order they are posted.
        MAIN.post(runnable);
    }

    private static String normalize(String host) {
        return host == null ? "" : host.trim().replaceFirst("^[a-zA-Z]+://", "").replaceAll("/+$", "");
    }

    private static RequestBody chatBody(String prompt, String conversationId, String mode, String effort,
                                        String model, String workspace) {
        // Both null and "" for the conversation id and effort are sent as JSON null.
        return json("prompt", prompt, "conversation_id", emptyToNull(conversationId), "mode", mode,
                "effort", emptyToNull(effort), "model", model, "workspace", workspace);
    }

    /** JSON body from key/value pairs; a null value is sent as JSON null. */
    private static RequestBody json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                // JSONObject.NULL is needed because org.json's put with a null value removes the
                // key instead of storing null.
                object.put((String) pairs[i], pairs[i + 1] != null ? pairs[i + 1] : JSONObject.NULL);
            }
        } catch (JSONException e) {
            // put throws only for non-finite numbers; the exception is rethrown unchecked so
            // callers need no try.
            throw new IllegalArgumentException(e);
        }
        return RequestBody.create(object.toString(), JSON);
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /** The string at key, "" when missing or null (objects come back as their JSON text). */
    private static String str(JSONObject data, String key) {
        // isNull is true for both a missing key and JSON null; optString turns numbers and nested
        // objects into their text.
        return data.isNull(key) ? "" : data.optString(key);
    }

    private static String errorText(JSONObject data) {
        String error = str(data, "error");
        return error.isEmpty() ? "Hub error" : error;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        // A null array yields an empty list; items that are not strings come out in their string
        // form.
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    /** The hub's own "error" text if the body has one, else the status code. */
    private static String hubError(int code, String body) {
        try {
            // For example a 500 with {"error":"stream down"} yields "stream down", while a 404
            // with a non-JSON body falls through to "Hub error 404".
            String error = new JSONObject(body).optString("error");
            if (!error.isEmpty()) return error;
        } catch (JSONException ignored) {
        }
        return "Hub error " + code;
    }

    /** A network failure, with the hub's name and any IPv4 address taken out. */
    private String unreachable(Throwable e) {
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        // Each run of non-space characters containing four dot-separated digit groups, together
        // with any port or slash attached to it, becomes "hub".
        message = message.replaceAll("\\S*\\d+\\.\\d+\\.\\d+\\.\\d+\\S*", "hub");
        // Only the part before the first colon is the name; the empty check matters because
        // String.replace with an empty target would insert "hub" between every character.
        String name = host.split(":")[0];
        if (!name.isEmpty()) message = message.replace(name, "hub");
        return "Hub unreachable: " + message;
    }

    // ── callbacks (all called on the main thread) ─────────────────────────

    public interface StreamCallback {
        void onInit(String conversationId);
        void onToolStart(String tool, String parameters);
        void onToolDone(String tool, String resultOutput);
        void onThought(String text);
        void onTextDelta(String text);
        /**
         * Called once, when a "done" event arrives; elapsed time and tokens default to 0 when the
         * event omits them.
         */
        void onComplete(String finalText, String conversationId, double elapsedSeconds, long totalTokens);
        void onError(String error);
    }

    public interface ChatCallback {
        void onSuccess(String finalResponse, String conversationId, double elapsed, long tokens,
                       List<String> thoughts, List<String> toolOutputs);
        void onError(String error);
    }

    public interface SessionsCallback {
        void onSuccess(List<JSONObject> sessions);
        void onError(String message);
    }

    public interface SessionDetailsCallback {
        void onSuccess(JSONObject details);
        void onError(String message);
    }

    public interface ProjectsCallback {
        void onSuccess(JSONObject data);
        void onError(String error);
    }

    public interface FleetAgentsCallback {
        void onSuccess(JSONObject data);
        void onError(String error);
    }

    public interface MediaCallback {
        void onSuccess(JSONObject data);
        void onError(String error);
    }

    public interface SkillsCallback {
        void onSuccess(JSONObject result);
        void onError(String error);
    }

    public interface UploadCallback {
        void onSuccess(JSONObject uploadResult);
        void onError(String error);
    }

    public interface TerminalStreamCallback {
        void onChunk(String chunk);
        /**
         * Called once, for an "exit" event; the code and time default to 0 when missing.
         */
        void onDone(int exitCode, long elapsedMs);
        void onError(String error);
    }

    public interface TelemetryCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    public interface UsageCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    public interface NotificationsCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    public interface AckCallback {
        /**
         * Takes no value because the reply body is never parsed.
         */
        void onSuccess();
        void onError(String error);
    }

    public interface UpdateCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    public interface DownloadProgressCallback {
        /**
         * progress runs from 0 to 100 when the length is known; otherwise total equals downloaded.
         */
        void onProgress(int progress, long downloaded, long total);
        void onComplete(File file);
        void onError(String error);
    }
}
