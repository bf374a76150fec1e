/*
 * Holds one chat message: its sender, text and timestamp, plus optional conversation id, duration,
 * token count, thought list and tool-call list, together with two mutable flags for whether the
 * thinking and tool sections are expanded. Both constructors end in the full one, which turns a
 * null conversation id into "" and null lists into new empty lists, so those getters never return
 * null. Everything except the two flags is fixed after construction.
 */
package com.selmera.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * ChatMessage.java
 * Represents a single message in the Monarch Antigravity chat thread.
 */
public class ChatMessage {
    /**
     * isUser compares the sender against this value, so any other sender, including
     * SENDER_ANTIGRAVITY or null, counts as not a user message.
     */
    public static final String SENDER_USER = "user";
    public static final String SENDER_ANTIGRAVITY = "antigravity";

    private final String sender;
    private final String text;
    private final long timestamp;
    private final String conversationId;
    private final double durationSeconds;
    private final long tokens;
    private final List<String> thoughts;
    private final List<String> toolCalls;
    /**
     * These two flags are the only fields that change after construction; both start false and
     * change only through their setters.
     */
    private boolean thinkingExpanded = false;
    private boolean toolExpanded = false;

    public ChatMessage(String sender, String text, long timestamp,
                       String conversationId, double durationSeconds, long tokens,
                       List<String> thoughts, List<String> toolCalls) {
        this.sender = sender;
        this.text = text;
        this.timestamp = timestamp;
        // An empty conversation id stands in for null.
        this.conversationId = conversationId != null ? conversationId : "";
        this.durationSeconds = durationSeconds;
        this.tokens = tokens;
        // A non-null list is stored as the same object, not copied, so later changes made by the
        // caller show up through getThoughts and getToolCalls.
        this.thoughts = thoughts != null ? thoughts : new ArrayList<>();
        this.toolCalls = toolCalls != null ? toolCalls : new ArrayList<>();
    }

    // Constructor for plain text messages
    public ChatMessage(String sender, String text, long timestamp) {
        // Plain messages get zero duration and zero tokens.
        this(sender, text, timestamp, "", 0, 0, new ArrayList<>(), new ArrayList<>());
    }

    public String getSender() { return sender; }
    public String getText() { return text; }
    public long getTimestamp() { return timestamp; }
    public String getConversationId() { return conversationId; }
    public double getDurationSeconds() { return durationSeconds; }
    public long getTokens() { return tokens; }
    public List<String> getThoughts() { return thoughts; }
    public List<String> getToolCalls() { return toolCalls; }
    /**
     * Calling equals on the constant keeps a null sender from throwing.
     */
    public boolean isUser() { return SENDER_USER.equals(sender); }

    public boolean isThinkingExpanded() { return thinkingExpanded; }
    public void setThinkingExpanded(boolean expanded) { this.thinkingExpanded = expanded; }

    public boolean isToolExpanded() { return toolExpanded; }
    public void setToolExpanded(boolean expanded) { this.toolExpanded = expanded; }
}
