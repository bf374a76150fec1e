/*
 * Turns an assistant reply into a single messaging action and then launches it through Android
 * intents. parseFromText tries four formats in a fixed order (bracketed tag, fenced JSON block,
 * WhatsApp send link, mailto link) and returns the first that yields an action, or null. The
 * immutable instance it builds holds channel, recipient, name, subject and body, each trimmed and
 * non-null. executeDispatch reads the channel and passes the needed fields to one of four
 * launchers, and each launcher catches its own failures and reports them by log and toast.
 * stripDispatchTags removes the first two formats from text shown in chat.
 */
package com.selmera.ai;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * MessageDispatchAction - Parses and executes AI-generated cross-channel dispatch directives.
 *
 * Parses AI text responses containing bracketed tags like:
 *   [MONARCH_DISPATCH: channel="whatsapp" recipient="+1234567890" body="Hello!"]
 * or formatted markdown code blocks:
 *   ```monarch-dispatch
 *   {"channel": "whatsapp", "recipient": "+1234567890", "body": "Hello!"}
 *   ```
 *
 * Executes native Android Intents to open WhatsApp, SMS, Email (Gmail), or Social Apps
 * with the drafted contents.
 */
public class MessageDispatchAction {

    private static final String TAG = "MonarchDispatch";

    /**
     * Channel keys matched case-insensitively in executeDispatch; a channel matching none of the
     * first four, social included, is handled by the share sheet.
     */
    public static final String CHANNEL_WHATSAPP = "whatsapp";
    public static final String CHANNEL_SMS      = "sms";
    public static final String CHANNEL_EMAIL    = "email";
    public static final String CHANNEL_GMAIL    = "gmail";
    public static final String CHANNEL_SOCIAL   = "social";

    /**
     * Each field is non-null and trimmed after construction, so callers can test isEmpty without a
     * null check.
     */
    private final String channel;
    private final String recipient;
    private final String name;
    private final String subject;
    private final String body;

    /**
     * A null channel becomes whatsapp, while an empty or blank one stays empty and later reaches
     * the share branch of executeDispatch; e.g. channel " SMS " is stored as "sms".
     */
    public MessageDispatchAction(String channel, String recipient, String name, String subject, String body) {
        this.channel = channel != null ? channel.toLowerCase().trim() : CHANNEL_WHATSAPP;
        this.recipient = recipient != null ? recipient.trim() : "";
        this.name = name != null ? name.trim() : "";
        this.subject = subject != null ? subject.trim() : "";
        this.body = body != null ? body.trim() : "";
    }

    public String getChannel() { return channel; }
    public String getRecipient() { return recipient; }
    public String getName() { return name; }
    public String getSubject() { return subject; }
    public String getBody() { return body; }

    /**
     * True when there is at least a body or a recipient, the same test the tag branch of
     * parseFromText applies before accepting a tag; the other branches do not apply it, so a
     * parsed action can still fail this check.
     */
    public boolean isValid() {
        return !body.isEmpty() || !recipient.isEmpty();
    }

    /**
     * Parses the AI response text for messaging dispatch commands.
     */
    public static MessageDispatchAction parseFromText(String response) {
        // Null or empty input yields null, the same result as text with no recognised directive.
        if (response == null || response.isEmpty()) return null;

        // 1. Bracketed tag format: [MONARCH_DISPATCH: channel="x" recipient="y" body="z"]
        //    Also supports [DISPATCH: channel="x" recipient="y" body="z"]
        Pattern tagPattern = Pattern.compile(
            "\\[(?:MONARCH_DISPATCH|DISPATCH):\\s*([^\\]]+)\\]",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
        );
        // Only the first tag is used, and its attribute text runs up to the first ']', so a ']'
        // inside a quoted value ends the captured attributes early.
        Matcher tagMatcher = tagPattern.matcher(response);
        if (tagMatcher.find()) {
            String attrs = tagMatcher.group(1);
            String extChannel = extractAttr(attrs, "channel");
            String extRecipient = extractAttr(attrs, "recipient");
            String extName = extractAttr(attrs, "name");
            String extSubject = extractAttr(attrs, "subject");
            String extBody = extractAttr(attrs, "body");

            // A tag with neither body nor recipient is not returned, and parsing continues with
            // the code-block format below.
            if (!extBody.isEmpty() || !extRecipient.isEmpty()) {
                return new MessageDispatchAction(
                    extChannel.isEmpty() ? CHANNEL_WHATSAPP : extChannel,
                    extRecipient,
                    extName,
                    extSubject,
                    extBody
                );
            }
        }

        // 2. Markdown JSON code block format:
        //    ```monarch-dispatch
        //    {"channel": "whatsapp", "recipient": "...", "body": "..."}
        //    ```
        Pattern blockPattern = Pattern.compile(
            "```(?:monarch-dispatch|json:dispatch)\\s*\\{([^`]+)\\}\\s*```",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
        );
        // The captured group is the text between the outer braces and cannot contain a backtick;
        // the braces are added back before JSON parsing.
        Matcher blockMatcher = blockPattern.matcher(response);
        if (blockMatcher.find()) {
            try {
                // Malformed JSON throws, is swallowed, and parsing falls through to the link
                // checks. Missing keys get defaults, so {"body":"Hi"} gives channel whatsapp with
                // empty recipient, name and subject.
                JSONObject obj = new JSONObject("{" + blockMatcher.group(1) + "}");
                String ch = obj.optString("channel", CHANNEL_WHATSAPP);
                String rec = obj.optString("recipient", "");
                String nm = obj.optString("name", "");
                String subj = obj.optString("subject", "");
                String bod = obj.optString("body", "");
                return new MessageDispatchAction(ch, rec, nm, subj, bod);
            } catch (Exception ignored) {}
        }

        // 3. Checks for direct app deep links in the response text
        if (response.contains("api.whatsapp.com/send") || response.contains("whatsapp://send")) {
            Pattern linkPattern = Pattern.compile(
                "(?:api\\.whatsapp\\.com/send\\?|whatsapp://send\\?)([^\\s\\)\\]\"]+)"
            );
            Matcher linkMatcher = linkPattern.matcher(response);
            if (linkMatcher.find()) {
                String query = linkMatcher.group(1);
                String phone = extractParam(query, "phone");
                String text = extractParam(query, "text");
                return new MessageDispatchAction(CHANNEL_WHATSAPP, phone, "", "", text);
            }
        }

        if (response.contains("mailto:")) {
            // Group 1 is the address up to '?', and group 2, the query, is optional; when it is
            // absent extractParam gets null and subject and body come out empty.
            // mailto:x?subject=Hi gives recipient x, subject Hi and an empty body.
            Pattern mailPattern = Pattern.compile(
                "mailto:([^\\?\\s\\)\\]\"]+)(?:\\?([^\\s\\)\\]\"]+))?"
            );
            Matcher mailMatcher = mailPattern.matcher(response);
            if (mailMatcher.find()) {
                String dest = mailMatcher.group(1);
                String query = mailMatcher.group(2);
                String subj = extractParam(query, "subject");
                String bod = extractParam(query, "body");
                return new MessageDispatchAction(CHANNEL_EMAIL, dest, "", subj, bod);
            }
        }

        // Reached when no format matched, including when a tag was found but rejected or a block
        // held malformed JSON.
        return null;
    }

    /**
     * Strips the tags from the response for clean chat rendering.
     */
    public static String stripDispatchTags(String response) {
        if (response == null) return "";
        // Uses the same two patterns as parseFromText, but replaceAll removes every tag and block,
        // not only the first; WhatsApp and mailto links stay in the text. Changing a pattern in
        // one place and not the other lets directives show in chat or be stripped without being
        // parsed.
        String cleaned = response.replaceAll("(?i)\\[(?:MONARCH_DISPATCH|DISPATCH):\\s*[^\\]]+\\]", "");
        cleaned = cleaned.replaceAll("(?i)```(?:monarch-dispatch|json:dispatch)\\s*\\{[^`]+\\}\\s*```", "");
        return cleaned.trim();
    }

    private static String extractAttr(String attrs, String attrName) {
        if (attrs == null) return "";
        // The backreference \1 requires the same closing quote as the opening one, and the lazy
        // (.*?) stops at its next occurrence, so body='it"s' keeps the inner double quote. The
        // leading \b keeps attrName from matching inside a longer word: name does not match in
        // username=...
        Pattern p = Pattern.compile("\\b" + Pattern.quote(attrName) + "\\s*=\\s*([\"'])(.*?)\\1", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher m = p.matcher(attrs);
        if (m.find()) return m.group(2).trim();

        // Try unquoted
        Pattern pUnquoted = Pattern.compile("\\b" + Pattern.quote(attrName) + "\\s*=\\s*([^\\s,\\]]+)", Pattern.CASE_INSENSITIVE);
        Matcher mUnquoted = pUnquoted.matcher(attrs);
        if (mUnquoted.find()) return mUnquoted.group(1).trim();

        return "";
    }

    private static String extractParam(String query, String paramName) {
        if (query == null) return "";
        try {
            // The name must sit at the start of the query or right after '&' or '?', so text= does
            // not match inside a key such as subtext=.
            Pattern p = Pattern.compile("(?:^|[&\\?])" + Pattern.quote(paramName) + "=([^&]*)");
            Matcher m = p.matcher(query);
            if (m.find()) {
                // Percent escapes are decoded as UTF-8 and '+' becomes a space; a malformed escape
                // throws and the method returns an empty string.
                return URLDecoder.decode(m.group(1), StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {}
        return "";
    }

    // ── Execution Logic ──

    /**
     * Triggers the client intent to open the target application.
     */
    public static void executeDispatch(Context context, MessageDispatchAction action) {
        // Channel matching is case-insensitive; gmail and email share one launcher and differ only
        // in whether Gmail's package is pinned. Any other channel, including an empty one, goes to
        // the share sheet, which receives only the body.
        if (context == null || action == null) return;

        String ch = action.getChannel();
        if (CHANNEL_WHATSAPP.equalsIgnoreCase(ch)) {
            dispatchWhatsApp(context, action.getRecipient(), action.getBody());
        } else if (CHANNEL_SMS.equalsIgnoreCase(ch)) {
            dispatchSms(context, action.getRecipient(), action.getBody());
        } else if (CHANNEL_GMAIL.equalsIgnoreCase(ch)) {
            dispatchEmail(context, action.getRecipient(), action.getSubject(), action.getBody(), true);
        } else if (CHANNEL_EMAIL.equalsIgnoreCase(ch)) {
            dispatchEmail(context, action.getRecipient(), action.getSubject(), action.getBody(), false);
        } else {
            dispatchSocial(context, action.getBody());
        }
    }

    public static void dispatchWhatsApp(Context context, String recipient, String body) {
        try {
            // Every character except digits and '+' is dropped; a recipient with no digits, such
            // as a plain name, becomes empty and selects the link without a phone parameter.
            String cleanRecipient = recipient != null ? recipient.replaceAll("[^0-9+]", "") : "";
            // URLEncoder uses form encoding, so "Hi there" becomes Hi+there in the link.
            String encodedBody = URLEncoder.encode(body != null ? body : "", StandardCharsets.UTF_8.name());

            Uri uri;
            if (!cleanRecipient.isEmpty()) {
                // Modern universal link
                String phoneNumberParam = cleanRecipient.startsWith("+") ? cleanRecipient.substring(1) : cleanRecipient;
                // A leading '+' is removed for the phone parameter, so "+1 234-567-890" becomes
                // phone=1234567890.
                uri = Uri.parse("https://api.whatsapp.com/send?phone=" + phoneNumberParam + "&text=" + encodedBody);
            } else {
                uri = Uri.parse("https://api.whatsapp.com/send?text=" + encodedBody);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The WhatsApp package is tried first; if no activity in it matches, startActivity
            // throws and the same link is retried without a package, which any handler of the
            // https link may open.
            intent.setPackage("com.whatsapp");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            try {
                context.startActivity(intent);
                Toast.makeText(context, "Opening WhatsApp...", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Fallback: try the same link without a package set
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, uri);
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(fallbackIntent);
                } catch (Exception e2) {
                    // Last resort: plain-text share to WhatsApp through a chooser
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Only the body travels with this share intent, so the recipient is dropped; a
                    // throw here reaches the outer catch, which logs and shows a toast.
                    context.startActivity(Intent.createChooser(sendIntent, "Send via WhatsApp").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch WhatsApp: " + e.getMessage());
            Toast.makeText(context, "Could not open WhatsApp: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void dispatchSms(Context context, String recipient, String body) {
        try {
            // ACTION_SENDTO with an smsto: URI targets messaging apps; the recipient is trimmed
            // but otherwise placed in the URI unchanged.
            Uri uri = Uri.parse("smsto:" + (recipient != null ? recipient.trim() : ""));
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            // The body is written to both the sms_body extra and EXTRA_TEXT, so an app that reads
            // either key gets the text.
            intent.putExtra("sms_body", body != null ? body : "");
            intent.putExtra(Intent.EXTRA_TEXT, body != null ? body : "");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Toast.makeText(context, "Opening SMS...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch SMS: " + e.getMessage());
            // Fallback default
            try {
                // The retry uses ACTION_VIEW with an sms: URI; if that throws too, only a toast is
                // shown.
                Intent fallback = new Intent(Intent.ACTION_VIEW);
                fallback.setData(Uri.parse("sms:" + (recipient != null ? recipient.trim() : "")));
                fallback.putExtra("sms_body", body);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
            } catch (Exception e2) {
                Toast.makeText(context, "Could not open SMS app: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void dispatchEmail(Context context, String recipient, String subject, String body, boolean forceGmail) {
        try {
            // ACTION_SENDTO with a mailto: URI matches apps that handle mailto; subject and body
            // go in extras rather than the URI query, and an empty subject is left out.
            Uri uri = Uri.parse("mailto:" + (recipient != null ? recipient.trim() : ""));
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            if (subject != null && !subject.isEmpty()) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            intent.putExtra(Intent.EXTRA_TEXT, body != null ? body : "");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            if (forceGmail) {
                // Pins the Gmail package for the gmail channel; if it is not installed,
                // startActivity throws and the catch below retries the same mail intent without a
                // package through a chooser.
                intent.setPackage("com.google.android.gm");
            }

            try {
                context.startActivity(intent);
                Toast.makeText(context, forceGmail ? "Opening Gmail..." : "Opening Email...", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Fallback chooser
                Intent fallback = new Intent(Intent.ACTION_SENDTO, uri);
                if (subject != null && !subject.isEmpty()) {
                    fallback.putExtra(Intent.EXTRA_SUBJECT, subject);
                }
                fallback.putExtra(Intent.EXTRA_TEXT, body != null ? body : "");
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(Intent.createChooser(fallback, "Send Email via").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch Email: " + e.getMessage());
            Toast.makeText(context, "Could not open Email app: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void dispatchSocial(Context context, String body) {
        try {
            // Only the body is shared; an action's recipient and subject are not passed to this
            // method.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, body != null ? body : "");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chooser is what gets started, so it needs NEW_TASK too for a non-Activity Context.
            context.startActivity(Intent.createChooser(intent, "Share / Send via").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.e(TAG, "Failed to share: " + e.getMessage());
            Toast.makeText(context, "Could not launch share: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
