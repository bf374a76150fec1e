package com.selmera.ai;

import android.app.Application;

/**
 * MonarchApp - Application class for the AI Command Center.
 * Initializes global services and configuration.
 */
public class MonarchApp extends Application {

    private static MonarchApp instance;
    private MonarchHubClient hubClient;
    /**
     * This address is used only until onCreate reads the saved host. It must match the preference
     * default below.
     */
    private String hubHost = "100.113.122.106:5150";

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until this runs.
        instance = this;

        // Load saved host from SharedPreferences
        hubHost = getSharedPreferences("antigravity_prefs", MODE_PRIVATE)
                .getString("server_host", "100.113.122.106:5150");

        // Initialize Hub client
        hubClient = new MonarchHubClient(this, hubHost);
    }

    public static MonarchApp getInstance() {
        return instance;
    }

    /**
     * Returns the shared MonarchHubClient.
     */
    public MonarchHubClient getHubClient() {
        return hubClient;
    }

    /**
     * Updates the Hub host and reinitializes the client.
     */
    public void setHubHost(String host) {
        this.hubHost = host;
        getSharedPreferences("antigravity_prefs", MODE_PRIVATE)
                .edit().putString("server_host", host).apply();
        // A new client replaces the old one, and callers that cached the earlier client keep using
        // the old host.
        hubClient = new MonarchHubClient(this, host);
    }

    public String getHubHost() {
        return hubHost;
    }
}
