/*
 * Launches the main activity against a local mock hub and checks that it opens on the console tab.
 * It then waits until the hub's telemetry and the stored conversation's history have been
 * rendered. The dispatcher answers only the telemetry and session paths. Shared preferences are
 * written before the activity is built, so the hub address and the last conversation id are
 * already there when the activity starts.
 */
package com.selmera.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void opensOnConsoleTab() throws Exception {
        try (MockWebServer hub = new MockWebServer()) {
            // A dispatcher is used instead of queued responses, so the answer depends on the path
            // rather than on request order or count. Every path other than these two gets a 404.
            hub.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest r) {
                    if ("/api/telemetry".equals(r.getPath())) {
                        return new MockResponse().setBody("{\"antigravity\":{\"daemon_active\":true},\"notifications\":{\"unread_total\":12}}");
                    }
                    if ("/api/sessions/conv-1234abcd".equals(r.getPath())) {
                        return new MockResponse().setBody("{\"messages\":[{\"role\":\"user\",\"content\":\"status of the fleet?\"},"
                                + "{\"role\":\"assistant\",\"content\":\"All nodes up.\"}]}");
                    }
                    return new MockResponse().setResponseCode(404);
                }
            });
            hub.start();
            // commit() writes synchronously, so the values are stored before setup() runs
            // onCreate. The host carries the random port that the mock server picked.
            RuntimeEnvironment.getApplication().getSharedPreferences("antigravity_prefs", Context.MODE_PRIVATE)
                    .edit().putString("server_host", "127.0.0.1:" + hub.getPort())
                    .putString("last_conversation_id", "conv-1234abcd").commit();
            // setup() drives the activity through its start-up lifecycle, and the controller is
            // closed when the block ends.
            try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
                MainActivity a = c.get();
                assertEquals(View.VISIBLE, a.findViewById(R.id.tabConsoleView).getVisibility());
                assertNotNull(a.findViewById(R.id.etChatInput));
                assertNotNull(a.findViewById(R.id.btnSendChat));

                TextView status = a.findViewById(R.id.tvStatusText);
                TextView badge = a.findViewById(R.id.tvNotifBadgeCount);
                LinearLayout chat = a.findViewById(R.id.layoutChatContainer);
                // Hub replies are handled off the test thread, so the loop keeps draining the main
                // looper for up to 100 rounds of 20 ms (about 2 s). It stops once the badge is
                // visible and both chat messages have been added. On timeout it ends quietly and
                // the assertions below report what is missing.
                for (int i = 0; i < 100 && (badge.getVisibility() != View.VISIBLE || chat.getChildCount() < 2); i++) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(20);
                }
                assertEquals("DAEMON ONLINE", status.getText().toString());
                // For an unread total of 12 the badge text is expected to read "9+".
                assertEquals("9+", badge.getText().toString());
                assertEquals(View.VISIBLE, badge.getVisibility());
                // The label expects "conv-123", the first eight characters of the stored id
                // "conv-1234abcd".
                assertEquals("Session: conv-123 // Sovereign Mesh", ((TextView) a.findViewById(R.id.tvServerEndpoint)).getText().toString());
                // Child 0 holds the user's message, so the history is expected in the order the
                // hub sent it.
                assertEquals("status of the fleet?", ((TextView) chat.getChildAt(0).findViewById(R.id.tvUserText)).getText().toString());
                assertEquals(2, chat.getChildCount());
            }
        }
    }
}
