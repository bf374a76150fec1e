package com.selmera.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void opensOnConsoleTab() throws Exception {
        try (MockWebServer hub = new MockWebServer()) {
            hub.start();
            RuntimeEnvironment.getApplication().getSharedPreferences("antigravity_prefs", Context.MODE_PRIVATE)
                    .edit().putString("server_host", "127.0.0.1:" + hub.getPort()).commit();
            try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
                MainActivity a = c.get();
                assertEquals(View.VISIBLE, a.findViewById(R.id.tabConsoleView).getVisibility());
                assertNotNull(a.findViewById(R.id.etChatInput));
                assertNotNull(a.findViewById(R.id.btnSendChat));
            }
        }
    }
}
