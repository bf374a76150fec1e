/*
 * Drives the app's main activity under Robolectric as an interactive harness that another process
 * steers through standard input and output. main stores the hub address in a system property and
 * runs the one test method through JUnitCore, and the process exit code reports whether it
 * succeeded. run seeds that address into shared preferences, builds the activity, prints "ready",
 * then passes each input line to act and prints its reply or failure. After every command, settle
 * runs due main-looper work and collect drains toasts, clipboard changes, started activities and
 * new notifications into events, which show prints and clears. collect also keeps the last
 * activity started for a result, so answer can reply to it.
 */
package com.selmera.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start, not a test: runs MonarchApp and MainActivity under Robolectric against the hub given as
 * HOST:PORT, then takes typed actions on standard input, one a line (the phone's screen and hands).
 * Run by run.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /**
     * Built once in run; every other instance method reads through it, so none of them may run
     * before setup.
     */
    private MainActivity activity;
    /**
     * Count of shown toasts already reported; collect appends only those from this index on, so
     * each toast is reported once.
     */
    private int toasts;
    /**
     * Last clipboard text seen; only a change to a different non-null text is reported.
     */
    private String clip;
    /**
     * Latest activity started for a result; answer clears it after replying, and it stays null
     * while nothing waits.
     */
    private ShadowActivity.IntentForResult lastForResult;
    /**
     * Compared by identity, so a notification object is reported once, while a notification posted
     * again as a new object counts as new.
     */
    private final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Lines gathered by collect between show commands.
     */
    private final StringBuilder events = new StringBuilder();

    /**
     * args[0] must be given, or this throws before any test runs; the property is how the address
     * reaches the instance JUnit creates.
     */
    public static void main(String[] args) {
        System.setProperty("phone.hub", args[0]);
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The whole session is one test, so the Robolectric environment stays up for as long as input
     * keeps arriving.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the host is stored before the activity is built below.
        app.getSharedPreferences("antigravity_prefs", Context.MODE_PRIVATE).edit()
                .putString("server_host", System.getProperty("phone.hub")).commit();
        // The second MediaInfo argument is the preparation delay, set to 0 so playback can start
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0)); // the speaker plays 3 s
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during setup, so the first show already sees its effects.
        settle();
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Ends at end of input or at a line that is "quit" once surrounding spaces are trimmed.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // Limit 3 keeps spaces in the last part: "type etChatInput hi there" gives verb
            // "type", name "etChatInput", rest "hi there"; missing parts become empty strings.
            String[] a = line.trim().split(" ", 3);
            try {
                System.out.println(act(a[0], a.length > 1 ? a[1] : "", a.length > 2 ? a[2] : ""));
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            settle();
        }
    }

    private String act(String verb, String name, String rest) throws Exception {
        switch (verb) {
            case "tap": {
                View v = find(name);
                if (v == null) return "nothing matched " + name;
                // A list row is clicked through its list, so the list's item-click handling runs
                // with the row's position and id; this only catches rows that are direct children
                // of the list.
                if (v.getParent() instanceof AbsListView) {
                    AbsListView list = (AbsListView) v.getParent();
                    int pos = list.getPositionForView(v);
                    list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                } else {
                    // Like a finger: the touch goes to the nearest clickable view holding this one.
                    while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                    v.performClick();
                }
                // Describes the view that was actually clicked, which may be an ancestor of the
                // one matched.
                return "tapped " + describe(v);
            }
            case "type": {
                View v = find(name);
                // A TextView matched by its text but not editable gets this refusal.
                if (!(v instanceof EditText)) return "no text field " + name;
                ((EditText) v).setText(rest);
                return "typed into " + name;
            }
            case "wait": {
                // The argument is seconds as a decimal: "1.5" puts end 1500 ms ahead.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(name) * 1000);
                long last = System.currentTimeMillis();
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    long now = System.currentTimeMillis();
                    // The looper clock advances by the measured gap instead of a fixed 20 ms, so
                    // app timers keep pace with wall time even when a sleep overruns.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                    last = now;
                    // Collecting on each pass picks up toasts and for-result starts as they happen
                    // during the wait.
                    collect();
                }
                return "waited " + name + " s";
            }
            case "show": {
                StringBuilder out = new StringBuilder();
                // Screen text first, then whatever happened since the last show; clearing events
                // means each event is printed only once.
                texts(top(), out);
                collect();
                out.append(events.length() == 0 ? "-- nothing happened\n" : events);
                events.setLength(0);
                return out.toString().trim();
            }
            case "answer":
                // Rejoins the two parts, so a value containing spaces, such as a path, survives
                // the split.
                return answer(name + (rest.isEmpty() ? "" : " " + rest));
            case "back": {
                Dialog d = topDialog();
                // A showing dialog takes the back press first, as on a device; otherwise it goes
                // to the activity's back dispatcher.
                if (d != null) d.onBackPressed(); else activity.getOnBackPressedDispatcher().onBackPressed();
                return "pressed back";
            }
            case "shot": {
                View root = top();
                // Uses the top window's laid-out size; a view with zero width or height makes
                // createBitmap throw, which run prints as a failure.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(name)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return "wrote " + name;
            }
            default:
                return "actions: tap NAME, type NAME TEXT, wait SECONDS, show, answer VALUE, back, shot FILE, quit";
        }
    }

    /** Answers the last activity started for a result: a file picker or the camera gets a file, voice input words, a permission request is allowed. */
    private String answer(String value) throws Exception {
        // Collects first, so a for-result start made since the last settle is seen.
        collect();
        if (lastForResult == null) return "nothing waits for an answer";
        Intent asked = lastForResult.intent, data = new Intent();
        // A permission request shows up as a for-result start whose action ends in
        // REQUEST_PERMISSIONS, while the permissions themselves come from the shadow's last
        // request.
        if (asked.getAction().endsWith(".REQUEST_PERMISSIONS")) {
            ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
            // Granting before the result is delivered keeps later permission checks in agreement
            // with it.
            shadowOf(activity.getApplication()).grantPermissions(req.requestedPermissions);
            Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[req.requestedPermissions.length]);
            // The dispatch method is hidden, so it is called reflectively with the original
            // request code; the activity's permission-result callback then runs as it would on a
            // device.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                    ClassParameter.from(int.class, req.requestCode), ClassParameter.from(Intent.class, result));
            lastForResult = null;
            return "allowed " + String.join(", ", req.requestedPermissions);
        }
        if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(asked.getAction())) {
            // The whole value becomes the only recognized phrase.
            data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(value)));
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            // For the camera, value is a local file path whose bytes are copied into the output
            // uri the app supplied; the data intent stays empty.
            Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream os = activity.getContentResolver().openOutputStream(out)) {
                os.write(Files.readAllBytes(Paths.get(value)));
            }
        } else {
            data.setData(Uri.fromFile(new java.io.File(value)));
        }
        // receiveResult looks up the original request code by this intent, so the activity gets it
        // in onActivityResult.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
        lastForResult = null;
        return "answered " + asked.getAction();
    }

    /** Runs what is due on the main looper, then notes what happened. */
    private void settle() {
        // idle runs only tasks due now and does not advance the clock; wait is what moves time
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
        collect();
    }

    private void collect() {
        List<Toast> shown = shadowOf(activity.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            // The toast text is read from the shadow's private field by reflection.
            events.append("toast: ").append((String) ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text")).append('\n');
        }
        ClipData c = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // A missing clip or one with no items counts as no text; clip is reset to null then, so
        // setting the earlier text again is reported.
        String now = c == null || c.getItemCount() == 0 ? null : String.valueOf(c.getItemAt(0).getText());
        if (now != null && !now.equals(clip)) events.append("clipboard: ").append(now).append('\n');
        clip = now;
        // Drains plain started activities one by one, printing action, data, type and extras.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            events.append("started: ").append(i.getAction()).append(" data=").append(i.getData())
                    .append(" type=").append(i.getType()).append(" extras=").append(extras(i.getExtras())).append('\n');
        }
        // Drains for-result starts but keeps only the latest; any earlier ones are dropped
        // unanswered.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            lastForResult = r;
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (seen.add(n)) {
                events.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                        .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
        }
    }

    /**
     * Prints the bundle with array values listed element by element and a ", " after every entry:
     * a bundle holding n=1 prints "{n=1, }", and null prints "{}".
     */
    private static String extras(Bundle b) {
        if (b == null) return "{}";
        StringBuilder s = new StringBuilder("{");
        for (String k : b.keySet()) {
            Object v = b.get(k);
            s.append(k).append('=').append(v instanceof Object[] ? Arrays.toString((Object[]) v) : v).append(", ");
        }
        return s.append('}').toString();
    }

    /**
     * The last showing dialog in the order they were shown; dismissed ones are skipped, and null
     * means only the activity is up.
     */
    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    private View top() {
        Dialog d = topDialog();
        // Searches, show and shot all work on this window alone, so views behind a dialog cannot
        // be reached.
        return d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The view with that id name in the topmost window, else the first shown view whose text holds it. */
    private View find(String name) {
        // getIdentifier returns 0 for an unknown id name, and then only the text search is tried.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View root = top(), v = id == 0 ? null : shown(root, id, null);
        return v != null ? v : shown(root, 0, name);
    }

    /** The first shown view with that id, or (id 0) whose text holds that text. */
    private static View shown(View v, int id, String text) {
        // A view that is not shown cuts off its whole subtree.
        if (!v.isShown()) return null;
        // Id mode needs an exact id, while text mode matches any substring: "Send" also matches a
        // view reading "Resend". The walk is depth-first, parents before children.
        if (id != 0 ? v.getId() == id : v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Lists shown texts depth-first as "name: text" lines; empty text is skipped except in edit
     * fields, so blank inputs still appear.
     */
    private void texts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty() || v instanceof EditText) out.append(describe(v)).append(": ").append(t).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private String describe(View v) {
        try {
            // Ids that have no resource entry make getResourceEntryName throw, and then the class
            // name is used.
            return v.getId() == View.NO_ID ? v.getClass().getSimpleName() : activity.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return v.getClass().getSimpleName();
        }
    }
}
