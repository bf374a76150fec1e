// HubStandIn: a plain stand-in for the hub, for running and trying the app here. It is NOT the real hub:
// no agents, models or services run here. Chat gives the prompt back word by word, the terminal runs
// `sh -c` on this machine, and everything else comes from small lists and in-memory state in this file.
// It serves the paths and payloads that src/main/java/com/selmera/ai/MonarchHubClient.java uses. JDK 17 only, loopback only.
//
// Run:  java stubs/hub/HubStandIn.java PORT [--version-code N] [--version-name X]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.*;

public class HubStandIn {
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final List<String> AGENTS = List.of("architect", "coder", "designer", "qa", "researcher", "engineer", "sentinel");
    static final int COOLDOWN_AFTER = 10; // chats since the last reset that turn the cooldown flag on
    static final String HERE = System.getProperty("user.dir");

    static int port = 5150, versionCode = 25;
    static String versionName = "2.5.0", lastModel = "";
    static Path tempDir, mediaDir, apkFile;
    static final Map<String, Conversation> conversations = new HashMap<>();
    static final List<Map<String, Object>> notifications = new ArrayList<>();
    static final Map<String, String> runningChats = new ConcurrentHashMap<>(); // conversation id -> task text
    static final Map<Process, String> processes = new ConcurrentHashMap<>();   // terminal process -> command
    static final Map<String, Object> modeCounts = new TreeMap<>();
    static long touchSeq, requests, sinceReset, tokens, thinkingTokens; // tokens are word counts

    static final class Conversation {
        String id, title, created;
        long touched;
        boolean busy;
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    static final class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--version-code") && i + 1 < args.length) versionCode = Integer.parseInt(args[++i]);
            else if (args[i].equals("--version-name") && i + 1 < args.length) versionName = args[++i];
            else if (i == 0) port = Integer.parseInt(args[0]);
            else throw new IllegalArgumentException("Unknown option: " + args[i]);
        }
        tempDir = Files.createTempDirectory("hub-stand-in-");
        mediaDir = Files.createDirectories(tempDir.resolve("media"));
        Files.writeString(mediaDir.resolve("welcome.txt"), "Sample file of the hub stand-in.\nUploads from the app go to uploads/ here.\n");
        byte[] bytes = new byte[512 * 1024]; // any bytes, enough to watch the download progress
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31 + 7);
        apkFile = Files.write(tempDir.resolve("monarchai.apk"), bytes);
        seedNotifications();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            processes.keySet().forEach(HubStandIn::kill);
            try (Stream<Path> s = Files.walk(tempDir)) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException ignored) {
                // best effort
            }
        }));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", HubStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Hub stand-in (not the real hub) on http://127.0.0.1:" + port + "  media: " + mediaDir);
    }

    // ---------------------------------------------------------------- routing

    static void handle(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        System.out.println(now() + " " + method + " " + path);
        try {
            route(ex, method, path, query(ex));
        } catch (HttpError e) {
            sendError(ex, e.status, e.getMessage());
        } catch (IllegalArgumentException e) {
            sendError(ex, 400, "Bad request: " + e.getMessage());
        } catch (Exception e) {
            sendError(ex, 500, "Stand-in failure: " + e);
        } finally {
            ex.close();
        }
    }

    static void route(HttpExchange ex, String method, String path, Map<String, String> q) throws Exception {
        switch (method + " " + path) {
            case "GET /": sendText(ex, 200, "text/plain; charset=utf-8", "Hub stand-in, not the real hub.\n"); return;
            case "POST /api/chat/stream": chatStream(ex); return;
            case "POST /api/chat": chat(ex); return;
            case "GET /api/sessions": sendJson(ex, 200, map("sessions", sessions(Integer.parseInt(q.getOrDefault("limit", "50"))))); return;
            case "GET /api/projects": sendJson(ex, 200, projects()); return;
            case "GET /api/agents": sendJson(ex, 200, agents()); return;
            case "GET /api/skills": sendJson(ex, 200, skills()); return;
            case "GET /api/media": sendJson(ex, 200, media()); return;
            case "GET /api/media/view": mediaView(ex, q.getOrDefault("path", "")); return;
            case "POST /api/upload": upload(ex); return;
            case "POST /api/terminal/stream": terminal(ex); return;
            case "POST /api/terminal/abort": sendJson(ex, 200, map("aborted", abortTerminal())); return;
            case "GET /api/telemetry": sendJson(ex, 200, telemetry()); return;
            case "GET /api/usage": sendJson(ex, 200, usage()); return;
            case "POST /api/usage/reset-cooldown": sendJson(ex, 200, resetCooldown()); return;
            case "GET /api/notifications": sendJson(ex, 200, notificationList(q.getOrDefault("category", "all"))); return;
            case "POST /api/notifications/ack": sendJson(ex, 200, ack(body(ex))); return;
            case "GET /api/tts": tts(ex, q.getOrDefault("text", "")); return;
            case "GET /api/app/version":
                sendJson(ex, 200, map("versionCode", versionCode, "versionName", versionName, "downloadUrl", "/monarchai.apk"));
                return;
            case "GET /monarchai.apk": sendFile(ex, apkFile, "application/vnd.android.package-archive"); return;
            default:
        }
        if (method.equals("GET") && path.startsWith("/api/sessions/")) {
            sendJson(ex, 200, sessionDetails(URLDecoder.decode(path.substring(14), StandardCharsets.UTF_8)));
            return;
        }
        throw new HttpError(404, "No such endpoint on the hub stand-in: " + method + " " + path);
    }

    // ---------------------------------------------------------------- chat and sessions

    static void chatStream(HttpExchange ex) throws Exception {
        Map<String, Object> turn = beginTurn(body(ex));
        Object id = turn.get("conversation_id"), tool = turn.get("tool");
        String reply = (String) turn.get("reply");
        long start = System.nanoTime();
        try (OutputStream out = startSse(ex)) {
            event(out, "init", map("conversation_id", id));
            event(out, "thought", map("text", turn.get("thought")));
            event(out, "tool_start", map("tool", tool, "parameters", turn.get("parameters")));
            event(out, "tool_done", map("tool", tool, "output", turn.get("output")));
            String[] pieces = reply.split("(?<=\\s)(?=\\S)"); // words with their trailing blanks: they join back to the reply
            for (String piece : pieces) {
                Thread.sleep(Math.max(5, Math.min(60, 4000 / pieces.length)));
                event(out, "delta", map("text", piece));
            }
            event(out, "done", map("text", reply, "conversation_id", id, "elapsed_seconds", seconds(start), "total_tokens", turn.get("words")));
        } catch (IOException clientGone) {
            // The app closed the stream; the turn is still recorded, as a hub would finish the run.
        } finally {
            endTurn(turn);
        }
    }

    static void chat(HttpExchange ex) throws Exception {
        Map<String, Object> turn = beginTurn(body(ex));
        long start = System.nanoTime();
        endTurn(turn);
        sendJson(ex, 200, map("response", turn.get("reply"), "conversation_id", turn.get("conversation_id"),
                "elapsed_seconds", seconds(start), "total_tokens", turn.get("words"), "thoughts", List.of(turn.get("thought")),
                "tool_outputs", List.of(turn.get("tool") + ": " + turn.get("output"))));
    }

    // Saves the user message at once (the app's onResume sync relies on that) and works out the whole turn.
    static Map<String, Object> beginTurn(Map<String, Object> req) {
        String prompt = str(req, "prompt"), id = str(req, "conversation_id");
        if (prompt == null || prompt.isBlank()) throw new HttpError(400, "prompt is required");
        String model = orElse(str(req, "model"), "none"), workspace = orElse(str(req, "workspace"), "none");
        String mode = orElse(str(req, "mode"), "none"), effort = orElse(str(req, "effort"), "not set");
        synchronized (HubStandIn.class) {
            Conversation c = id == null || id.isEmpty() ? null : conversations.get(id);
            if (id == null || id.isEmpty()) {
                c = new Conversation();
                c.id = UUID.randomUUID().toString();
                c.title = cut(prompt, 60);
                c.created = now();
                conversations.put(c.id, c);
            } else if (c == null) {
                throw new HttpError(404, "Unknown conversation " + id + " (the stand-in keeps conversations in memory only)");
            } else if (c.busy) {
                throw new HttpError(409, "Conversation " + id + " is busy with another prompt");
            }
            c.busy = true;
            c.touched = ++touchSeq;
            c.messages.add(map("role", "user", "content", prompt, "created_at", now()));
            id = c.id;
        }
        String agent = AGENTS.stream().filter(a -> prompt.startsWith("@" + a + " ")).findFirst().orElse("");
        runningChats.put(id, (agent.isEmpty() ? "" : agent + ": ") + "chat \"" + cut(prompt, 50) + "\"");
        String[] entries = new File(workspace).list();
        return map("conversation_id", id, "reply", prompt, "words", words(prompt), "mode", mode, "model", model,
                "thought", "Stand-in hub: model " + model + " (mode " + mode + ", effort " + effort + ") does not run here; "
                        + "the prompt for workspace " + workspace + " is given back as the answer.",
                "tool", "workspace_probe", "parameters", json(map("workspace", workspace, "model", model)),
                "output", "Workspace " + workspace + (entries != null ? " exists here (" + entries.length + " entries)"
                        : " does not exist on this machine") + "; model " + model + " is answered by the stand-in echo.");
    }

    static void endTurn(Map<String, Object> turn) {
        String id = (String) turn.get("conversation_id");
        int words = (Integer) turn.get("words");
        synchronized (HubStandIn.class) {
            Conversation c = conversations.get(id);
            long step = c.messages.stream().filter(m -> "user".equals(m.get("role"))).count();
            c.messages.add(map("role", "assistant", "content", turn.get("reply"), "created_at", now(), "step_index", step,
                    "thoughts", List.of(turn.get("thought")),
                    "tool_calls", List.of(turn.get("tool") + " " + turn.get("parameters") + " -> " + turn.get("output"))));
            c.busy = false;
            c.touched = ++touchSeq;
            requests++;
            sinceReset++;
            tokens += words;
            thinkingTokens += words((String) turn.get("thought"));
            modeCounts.merge(((String) turn.get("mode")).replaceAll("\\W+", "_").toLowerCase(), 1L, (a, b) -> (Long) a + (Long) b);
            lastModel = (String) turn.get("model");
        }
        runningChats.remove(id);
    }

    static synchronized List<Object> sessions(int limit) {
        List<Object> out = new ArrayList<>();
        conversations.values().stream().sorted(Comparator.comparingLong(c -> -c.touched)).limit(Math.max(0, limit)).forEach(c -> {
            Map<String, Object> last = c.messages.get(c.messages.size() - 1);
            long turns = c.messages.stream().filter(m -> "user".equals(m.get("role"))).count();
            out.add(map("conversation_id", c.id, "title", c.title, "preview", cut((String) last.get("content"), 80),
                    "turns", turns, "created_at", c.created, "last_updated", last.get("created_at")));
        });
        return out;
    }

    static synchronized Map<String, Object> sessionDetails(String id) {
        Conversation c = conversations.get(id);
        if (c == null) throw new HttpError(404, "Unknown conversation " + id);
        return map("conversation_id", c.id, "title", c.title, "created_at", c.created, "messages", new ArrayList<>(c.messages));
    }

    // ---------------------------------------------------------------- projects, agents, skills

    static Map<String, Object> projects() {
        Map<String, Object> tiers = new LinkedHashMap<>();
        tiers.put("core:stand-in", List.of(project("hub-stand-in", HERE, "This stand-in hub, serving the app", port)));
        tiers.put("workspaces", List.of(project("home", System.getProperty("user.home"), "Home folder on this machine", 0),
                project("media-vault", mediaDir.toString(), "Shared media folder of the stand-in", 0)));
        return map("tiers", tiers);
    }

    static Map<String, Object> project(String name, String path, String summary, int projectPort) {
        String head = readOr(Path.of(path, ".git", "HEAD"), "").trim(), branch = "None";
        boolean dirty = false;
        if (!head.isEmpty()) branch = head.startsWith("ref: refs/heads/") ? head.substring(16) : cut(head, 8);
        try {
            Process git = head.isEmpty() ? null : new ProcessBuilder("git", "-C", path, "status", "--porcelain").start();
            dirty = git != null && git.getInputStream().readAllBytes().length > 0;
        } catch (IOException ignored) {
            // no git on this machine: shown as clean
        }
        // The only project with a port is this stand-in itself, which is online while it answers.
        return map("name", name, "path", path, "summary", summary, "port", projectPort, "service_online", projectPort > 0,
                "git_branch", branch, "git_dirty", dirty);
    }

    static Map<String, Object> agents() {
        List<Object> tasks = new ArrayList<>(), fleet = new ArrayList<>();
        runningChats.values().forEach(t -> tasks.add(map("process", t)));
        processes.values().forEach(cmd -> tasks.add(map("process", "shell: " + cut(cmd, 60))));
        for (String a : AGENTS) {
            boolean working = runningChats.values().stream().anyMatch(t -> t.startsWith(a + ": "));
            fleet.add(map("id", a, "status", working ? "WORKING" : "READY"));
        }
        return map("active_count", tasks.size(), "active_tasks", tasks, "fleet", fleet);
    }

    static Map<String, Object> skills() {
        return map("categories", map(
                "Chat", List.of(map("name", "echo", "description", "Gives the prompt back word by word (no model runs here)")),
                "Shell", List.of(map("name", "terminal", "description", "Runs sh -c in the workspace on this machine, streamed")),
                "Media", List.of(map("name", "upload", "description", "Keeps uploads in the stand-in's media folder (no virus scan)"),
                        map("name", "tts", "description", "Answers with silent WAV audio as long as the text"))));
    }

    // ---------------------------------------------------------------- media and upload

    static Map<String, Object> media() throws IOException {
        List<Object> items = new ArrayList<>();
        try (Stream<Path> s = Files.walk(mediaDir, 2)) {
            for (Path p : s.filter(Files::isRegularFile).sorted(Comparator.comparingLong(p -> -p.toFile().lastModified())).toArray(Path[]::new)) {
                String rel = relative(p), type = contentType(p);
                items.add(map("name", p.getFileName().toString(), "source", rel.startsWith("uploads/") ? "user_upload" : "stand_in",
                        "category", category(type), "size_formatted", size(Files.size(p)), "rel_path", rel, "path", p.toString(),
                        "is_image", type.startsWith("image/")));
            }
        }
        return map("items", items);
    }

    static void mediaView(HttpExchange ex, String rel) throws IOException {
        Path p = mediaDir.resolve(rel).normalize();
        if (rel.isEmpty() || !p.startsWith(mediaDir) || !Files.isRegularFile(p)) throw new HttpError(404, "No media file " + rel);
        sendFile(ex, p, contentType(p));
    }

    // Minimal multipart/form-data: takes the part named "file" and stores it under media/uploads.
    static void upload(HttpExchange ex) throws IOException {
        String type = orElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/form-data") || !b.find()) throw new HttpError(400, "Expected multipart/form-data with a boundary");
        byte[] body = readBody(ex, 200L << 20), delim = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        for (int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0); pos >= 0; ) {
            int headStart = pos + delim.length, headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            pos = next + 2;
            if (!head.contains("name=\"file\"")) continue;
            Matcher star = Pattern.compile("filename\\*=(?:UTF-8'')?([^;\\r\\n]+)").matcher(head);
            Matcher plain = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            String name = star.find() ? URLDecoder.decode(star.group(1), StandardCharsets.UTF_8) : plain.find() ? plain.group(1) : "";
            name = name.replaceAll(".*[/\\\\]", "").replaceAll("\\p{Cntrl}", "").replaceAll("^\\.+", "").trim();
            name = name.isEmpty() ? "upload.dat" : name;
            Path dir = Files.createDirectories(mediaDir.resolve("uploads")), target = dir.resolve(name);
            int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
            for (int n = 2; Files.exists(target); n++) target = dir.resolve(name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            Files.write(target, Arrays.copyOfRange(body, headEnd + 4, next));
            long length = Files.size(target);
            sendJson(ex, 200, map("filename", target.getFileName().toString(), "path", target.toString(), "rel_path", relative(target),
                    "size", length, "size_formatted", size(length), "mime_type", contentType(target), "scan", "not scanned (stand-in)"));
            return;
        }
        throw new HttpError(400, "No multipart field named file");
    }

    // ---------------------------------------------------------------- terminal

    static void terminal(HttpExchange ex) throws Exception {
        Map<String, Object> req = body(ex);
        String cmd = str(req, "cmd"), cwd = str(req, "cwd");
        if (cmd == null || cmd.isBlank()) throw new HttpError(400, "cmd is required");
        boolean found = cwd != null && new File(cwd).isDirectory();
        File dir = new File(found ? cwd : HERE);
        long start = System.nanoTime();
        Process p = new ProcessBuilder("sh", "-c", cmd).directory(dir).redirectErrorStream(true).start();
        p.getOutputStream().close();
        processes.put(p, cmd);
        try (OutputStream out = startSse(ex)) {
            String missing = cwd == null ? "no cwd sent" : "no folder " + cwd + " here";
            if (!found) event(out, "chunk", map("text", "[stand-in: " + missing + ", running in " + dir + "]\n"));
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = p.getInputStream().read(buf)) > 0; ) {
                pending.write(buf, 0, n);
                byte[] all = pending.toByteArray();
                int end = all.length;
                while (end > 0 && all[end - 1] != '\n') end--;
                if (end == 0 && all.length < 16384) continue; // whole lines only, so ANSI sequences and UTF-8 stay intact
                end = end == 0 ? all.length : end;
                event(out, "chunk", map("text", new String(all, 0, end, StandardCharsets.UTF_8)));
                pending.reset();
                pending.write(all, end, all.length - end);
            }
            if (pending.size() > 0) event(out, "chunk", map("text", pending.toString(StandardCharsets.UTF_8)));
            int code = p.waitFor();
            event(out, "exit", map("code", code, "elapsed_ms", (System.nanoTime() - start) / 1_000_000));
        } catch (IOException clientGone) {
            kill(p);
        } finally {
            processes.remove(p);
            if (p.isAlive()) kill(p);
        }
    }

    static int abortTerminal() {
        List<Process> running = new ArrayList<>(processes.keySet());
        running.forEach(HubStandIn::kill);
        return running.size();
    }

    static void kill(Process p) {
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
    }

    // ---------------------------------------------------------------- telemetry and usage

    static Map<String, Object> telemetry() {
        Map<String, Object> t = new LinkedHashMap<>();
        String meminfo = readOr(Path.of("/proc/meminfo"), "");
        Matcher total = Pattern.compile("MemTotal:\\s+(\\d+)").matcher(meminfo);
        Matcher avail = Pattern.compile("MemAvailable:\\s+(\\d+)").matcher(meminfo);
        if (total.find() && avail.find()) {
            long kbTotal = Long.parseLong(total.group(1)), kbAvail = Long.parseLong(avail.group(1));
            t.put("memory", map("percent", round1(100.0 * (kbTotal - kbAvail) / kbTotal), "available_mb", kbAvail / 1024,
                    "total_mb", kbTotal / 1024));
        }
        File disk = new File(HERE);
        long size = disk.getTotalSpace(), free = disk.getUsableSpace();
        if (size > 0) t.put("disk", map("percent", round1(100.0 * (size - free) / size), "free_gb", free >> 30, "total_gb", size >> 30));
        t.put("antigravity", map("daemon_active", true));
        Matcher up = Pattern.compile("^(\\d+)").matcher(readOr(Path.of("/proc/uptime"), ""));
        long s = up.find() ? Long.parseLong(up.group(1)) : -1;
        t.put("uptime_formatted", s < 0 ? "" : (s >= 86400 ? s / 86400 + "d " : "") + s % 86400 / 3600 + "h " + s % 3600 / 60 + "m");
        t.put("usage", usage());
        t.put("notifications", map("unread_total", unreadTotal()));
        return t;
    }

    // The /api/usage answer; telemetry nests the same object under "usage". Tokens are word counts of the chats served.
    static synchronized Map<String, Object> usage() {
        boolean cooldown = sinceReset >= COOLDOWN_AFTER;
        long left = Duration.between(Instant.now(), LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay(ZoneOffset.UTC)).getSeconds();
        return map("total_tokens_saved", 0, "tokens_saved", 0, "cache_read_tokens", 0, "estimated_savings_usd_formatted", "$0.00",
                "token_guard", map("status", "STAND-IN // no cache here", "efficiency_multiplier", "1.00x", "cache_hit_rate_pct", "0.0%"),
                "usage", map("total_tokens", tokens, "input_tokens", tokens, "output_tokens", tokens, // the reply is the prompt
                        "thinking_tokens", thinkingTokens, "cache_read_tokens", 0),
                "reset_timer", map("daily_reset_formatted", String.format("%02dh %02dm %02ds", left / 3600, left % 3600 / 60, left % 60),
                        "cooldown_formatted", cooldown ? "Cooling down (" + sinceReset + " requests since reset)" : "Ready",
                        "in_cooldown", cooldown),
                "api_usage", map("antigravity_requests", requests, "auto_mode_requests", requests, "active_model", lastModel,
                        "auto_mode_categories", new TreeMap<>(modeCounts)));
    }

    static synchronized Map<String, Object> resetCooldown() {
        sinceReset = 0;
        return usage();
    }

    // ---------------------------------------------------------------- notifications

    static void seedNotifications() {
        Instant t = Instant.now();
        addNotification(t, "audit", "auditor", "info", "Nightly audit finished", "All checks passed.");
        addNotification(t.minusSeconds(17 * 60), "job", "scheduler", "info", "Backup job done", "The backup job exited with code 0.");
        addNotification(t.minusSeconds(34 * 60), "trading", "markets", "info", "Market summary ready", "No positions changed today.");
        addNotification(t.minusSeconds(51 * 60), "research", "researcher", "info", "Research note filed", "A new research note is ready.");
        addNotification(t.minusSeconds(68 * 60), "security", "sentinel", "warning", "Login from a new device", "A device signed in to the hub.");
    }

    static void addNotification(Instant at, String category, String subsystem, String severity, String title, String message) {
        String ts = UTC.format(at);
        notifications.add(map("id", ts, "read", false, "title", title, "message", message,
                "notes", "Sample item seeded by the hub stand-in.", "category", category,
                "subsystem", subsystem, "severity", severity, "timestamp", ts));
    }

    static synchronized int unreadTotal() {
        return (int) notifications.stream().filter(n -> !(Boolean) n.get("read")).count();
    }

    static synchronized Map<String, Object> notificationList(String category) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> n : notifications) {
            boolean match = category.isEmpty() || category.equals("all") || category.equalsIgnoreCase((String) n.get("category"));
            if (match) items.add(new LinkedHashMap<>(n));
        }
        return map("unread_total", unreadTotal(), "notifications", items);
    }

    static synchronized Map<String, Object> ack(Map<String, Object> req) {
        String key = orElse(str(req, "id"), "");
        boolean all = "true".equals(str(req, "all"));
        if (!all && key.isEmpty()) throw new HttpError(400, "id is required unless all is true");
        int changed = 0, matched = 0;
        for (Map<String, Object> n : notifications) {
            if (!all && !key.equals(n.get("id"))) continue;
            matched++;
            changed += (Boolean) n.get("read") ? 0 : 1;
            n.put("read", true);
        }
        if (!all && matched == 0) throw new HttpError(404, "No notification " + key);
        return map("ok", true, "acked", changed, "unread_total", unreadTotal());
    }

    // ---------------------------------------------------------------- tts

    // Silence, 60 ms a character: 8 kHz mono 8-bit PCM, where the unsigned sample 0x80 is silence.
    static void tts(HttpExchange ex, String text) throws IOException {
        if (text.isBlank()) throw new HttpError(400, "text is required");
        int rate = 8000, samples = Math.min(text.length(), 5000) * rate * 60 / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 0x80);
        sendBytes(ex, 200, "audio/wav", wav.array());
    }

    // ---------------------------------------------------------------- HTTP helpers

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    static byte[] readBody(HttpExchange ex, long max) throws IOException {
        byte[] data = ex.getRequestBody().readNBytes((int) Math.min(max + 1, Integer.MAX_VALUE - 8));
        if (data.length > max) throw new HttpError(413, "Request body too large");
        return data;
    }

    static Map<String, Object> body(HttpExchange ex) throws IOException {
        return new FlatJson(new String(readBody(ex, 1 << 20), StandardCharsets.UTF_8)).object();
    }

    static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        sendText(ex, status, "application/json; charset=utf-8", json(value));
    }

    static void sendText(HttpExchange ex, int status, String type, String text) throws IOException {
        sendBytes(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static void sendError(HttpExchange ex, int status, String message) {
        try {
            sendJson(ex, status, map("error", message));
        } catch (IOException | RuntimeException ignored) {
            // headers already sent (a stream), or the client is gone
        }
    }

    // Serves a file, honouring a single "Range: bytes=a-b" (VideoView and MediaPlayer ask for ranges).
    static void sendFile(HttpExchange ex, Path file, String type) throws IOException {
        long len = Files.size(file), from = 0, to = len - 1;
        int status = 200;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher r = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(orElse(ex.getRequestHeaders().getFirst("Range"), ""));
        if (r.matches() && !(r.group(1).isEmpty() && r.group(2).isEmpty())) {
            from = r.group(1).isEmpty() ? Math.max(0, len - Long.parseLong(r.group(2))) : Long.parseLong(r.group(1));
            to = r.group(1).isEmpty() || r.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(r.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.sendResponseHeaders(status, len == 0 ? -1 : to - from + 1);
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[65536];
            for (long left = to - from + 1, n; left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) {
                out.write(buf, 0, (int) n);
            }
        }
    }

    static OutputStream startSse(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        return ex.getResponseBody();
    }

    static void event(OutputStream out, String name, Map<String, Object> data) throws IOException {
        out.write(("event: " + name + "\ndata: " + json(data) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // ---------------------------------------------------------------- small helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String str(Map<String, Object> m, String key) { return m.get(key) == null ? null : m.get(key).toString(); }
    static String orElse(String s, String fallback) { return s == null || s.isEmpty() ? fallback : s; }
    static String now() { return UTC.format(Instant.now()); }
    static int words(String s) { return (int) Pattern.compile("\\S+").matcher(s).results().count(); }
    static double seconds(long startNanos) { return Math.round((System.nanoTime() - startNanos) / 1e6) / 1000.0; }
    static double round1(double d) { return Math.round(d * 10) / 10.0; }
    static String relative(Path p) { return mediaDir.relativize(p).toString().replace(File.separatorChar, '/'); }

    static String readOr(Path p, String fallback) {
        try {
            return Files.readString(p);
        } catch (IOException e) {
            return fallback;
        }
    }

    static String cut(String s, int max) {
        String flat = s.replaceAll("\\s+", " ").trim();
        return flat.length() <= max ? flat : flat.substring(0, max - 1) + "…";
    }

    static String size(long n) {
        return n < 1024 ? n + " B" : n < 1 << 20 ? String.format("%.1f KB", n / 1024.0) : String.format("%.1f MB", n / 1048576.0);
    }

    static String contentType(Path p) {
        String type = Optional.ofNullable(URLConnection.guessContentTypeFromName(p.getFileName().toString())).orElse("application/octet-stream");
        return type.startsWith("text/") ? type + "; charset=utf-8" : type;
    }

    static String category(String type) {
        return type.startsWith("image/") ? "Image" : type.startsWith("video/") ? "Video" : type.startsWith("audio/") ? "Audio"
                : type.equals("application/pdf") ? "PDF Document" : type.startsWith("text/") ? "Text" : "Document";
    }

    static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- tiny JSON

    static String json(Object v) {
        if (v == null || v instanceof Double && !Double.isFinite((Double) v)) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map) {
            return ((Map<?, ?>) v).entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (v instanceof Collection) return ((Collection<?>) v).stream().map(HubStandIn::json).collect(Collectors.joining(",", "[", "]"));
        StringBuilder sb = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // Reads one flat JSON object whose values are strings, numbers, booleans or null. A blank body is an empty object.
    static final class FlatJson {
        static final Pattern LITERAL = Pattern.compile("true|false|null|-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");
        final String s;
        int i;

        FlatJson(String s) { this.s = s; }

        Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            if (s.isBlank()) return m;
            expect('{');
            while (peek() != '}') {
                if (!m.isEmpty()) expect(',');
                String key = string();
                expect(':');
                m.put(key, peek() == '"' ? string() : literal());
            }
            i++;
            if (peek() != 0) throw bad("text after the object");
            return m;
        }

        Object literal() {
            Matcher v = LITERAL.matcher(s).region(i, s.length());
            if (!v.lookingAt()) throw bad("values must be strings, numbers, booleans or null");
            i = v.end();
            String t = v.group();
            if (t.equals("null")) return null;
            if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
            return v.group(1) == null && v.group(2) == null && t.length() < 19 ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = next(); c != '"'; c = next()) {
                if (c != '\\') {
                    sb.append(c);
                } else if ((c = next()) == 'u') {
                    if (i + 4 > s.length()) throw bad("short \\u escape");
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                }
            }
            return sb.toString();
        }

        char next() {
            if (i >= s.length()) throw bad("unexpected end");
            return s.charAt(i++);
        }

        char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i < s.length() ? s.charAt(i) : 0;
        }

        void expect(char c) {
            if (peek() != c) throw bad("expected '" + c + "' at offset " + i);
            i++;
        }

        HttpError bad(String why) { return new HttpError(400, "Bad JSON body: " + why); }
    }
}
