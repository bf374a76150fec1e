/*
 * Checks how assistant reply text becomes a message-dispatch action, and how an action becomes a
 * started activity. parsed() flattens a parse result into one pipe-joined string, so each case is
 * a single comparison. dispatch() runs executeDispatch on the application context and returns the
 * next recorded start after checking FLAG_ACTIVITY_NEW_TASK, which a non-Activity context needs to
 * start an activity. The cases cover bracket tags, fenced JSON blocks, links, validity and tag
 * stripping.
 */
package com.selmera.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageDispatchActionTest {

    /** channel|recipient|name|subject|body of what the text parses to, or "none". */
    private static String parsed(String text) {
        // A null getter would print as "null", so the empty slots in the expected strings show
        // that missing fields come back as empty strings.
        MessageDispatchAction a = MessageDispatchAction.parseFromText(text);
        return a == null ? "none" : a.getChannel() + "|" + a.getRecipient() + "|" + a.getName() + "|"
                + a.getSubject() + "|" + a.getBody();
    }

    @Test
    public void parsesTagsAndBlocks() {
        // The channel is expected trimmed and lower-cased (" SMS " becomes "sms"). Double and
        // single quotes are both accepted, an apostrophe inside a double-quoted value stays part
        // of it, and the text around the tag is ignored.
        assertEquals("sms|+1 555 0100|Ann|Hi|It's fine", parsed("Sure. [MONARCH_DISPATCH: channel=\" SMS \" "
                + "recipient=\"+1 555 0100\" name='Ann' subject=\"Hi\" body=\"It's fine\"] Done."));
        // Short tag, any case, unquoted values, no channel → WhatsApp.
        assertEquals("whatsapp|+15550100|||ok", parsed("[dispatch: recipient=+15550100, body=ok]"));
        // Only the first tag counts, and it beats a link later in the text.
        assertEquals("email|a@b.co|||first", parsed("[DISPATCH: channel=email recipient=a@b.co body=\"first\"] "
                + "[DISPATCH: body=second] https://api.whatsapp.com/send?text=link"));
        // A tag without body or recipient is skipped; the fenced block is read.
        assertEquals("gmail|x@y.co||Report|See below", parsed("[DISPATCH: subject=\"lonely\"]\n```monarch-dispatch\n"
                + "{\"channel\": \"gmail\", \"recipient\": \"x@y.co\", \"subject\": \"Report\", \"body\": \"See below\"}\n```"));
        // The fenced block may also be labelled json:dispatch and sit on one line. The body " Hi"
        // comes back trimmed, and with no channel the action defaults to whatsapp.
        assertEquals("whatsapp|+4420|||Hi", parsed("```json:dispatch {\"recipient\": \"+4420\", \"body\": \" Hi\"} ```"));
        // A fenced block whose content is not valid JSON yields no action rather than an
        // exception.
        assertEquals("none", parsed("```monarch-dispatch\n{not json}\n```"));
        assertEquals("none", parsed("Just a normal reply."));
        // Null text also yields null instead of throwing.
        assertEquals("none", parsed(null));
    }

    @Test
    public void parsesLinks() {
        // Query values are URL-decoded: %20 becomes a space, and %26 becomes a literal ampersand
        // that does not split the parameter. The phone parameter fills the recipient.
        assertEquals("whatsapp|15550100|||Hello there & more",
                parsed("Tap https://api.whatsapp.com/send?phone=15550100&text=Hello%20there%20%26%20more to send"));
        // Markdown link: the query ends at ')'; '+' decodes to a space.
        assertEquals("whatsapp||||Hi you", parsed("[open](whatsapp://send?text=Hi+you) now"));
        // The closing double quote after the link is not taken into it, and %3A decodes to a colon
        // in the subject.
        assertEquals("email|ops@example.com||Re: build|Line 1", parsed("Write to \"mailto:ops@example.com"
                + "?subject=Re%3A%20build&body=Line%201\""));
        // A bare mailto link ends at the next whitespace and gives an email action with an empty
        // subject and body.
        assertEquals("email|ops@example.com|||", parsed("Mail mailto:ops@example.com today"));
    }

    @Test
    public void invalidActionAndStripping() {
        // The whatsapp default also applies to direct construction with a null channel, not only
        // to parsing.
        MessageDispatchAction blank = new MessageDispatchAction(null, " ", "Ann", "Subject", null);
        assertFalse("name and subject alone are not enough", blank.isValid());
        assertEquals("whatsapp", blank.getChannel());
        // A link carrying neither text nor phone still parses to an action, so callers must check
        // isValid(), not just non-null.
        assertFalse(MessageDispatchAction.parseFromText("whatsapp://send?x=1").isValid());
        // A recipient alone makes the action valid; no body is needed.
        assertTrue(MessageDispatchAction.parseFromText("[DISPATCH: recipient=+1]").isValid());

        // Both the bracket tag and the fenced block are removed while the surrounding text stays,
        // including the space before the tag, the blank line and the mail link. The trailing
        // spaces at the end are trimmed.
        assertEquals("Drafted it. \n\nSee mailto:a@b.co", MessageDispatchAction.stripDispatchTags(
                "Drafted it. [MONARCH_DISPATCH: channel=\"sms\" body=\"x\"]\n\n"
                        + "```monarch-dispatch\n{\"body\": \"y\"}\n```See mailto:a@b.co  "));
        // Null input gives an empty string.
        assertEquals("", MessageDispatchAction.stripDispatchTags(null));
    }

    private static Intent dispatch(String channel, String recipient, String subject, String body) {
        Application app = RuntimeEnvironment.getApplication();
        MessageDispatchAction.executeDispatch(app, new MessageDispatchAction(channel, recipient, "", subject, body));
        // getNextStartedActivity takes the oldest recorded start off the queue, so each dispatch()
        // call reads the intent its own executeDispatch produced.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The channel serves as the failure message, so a missing flag names the channel that
        // lacked it.
        assertTrue(channel, (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    @Test
    public void eachChannelStartsItsIntent() {
        Intent wa = dispatch("WhatsApp", "+1 (555) 010-0100", "", "Hi there & bye");
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        // The recipient is reduced to digits, with spaces, parentheses, hyphens and the plus sign
        // dropped. The text is form-encoded (space as '+', '&' as %26), and the intent is pinned
        // to the WhatsApp package.
        assertEquals("https://api.whatsapp.com/send?phone=15550100100&text=Hi+there+%26+bye", wa.getDataString());
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals("Opening WhatsApp...", ShadowToast.getTextOfLatestToast());
        // With an empty recipient the phone parameter is left out entirely.
        assertEquals("https://api.whatsapp.com/send?text=yo", dispatch("whatsapp", "", "", "yo").getDataString());

        Intent sms = dispatch("sms", " +15550100 ", "", "On my way");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Unlike WhatsApp, the SMS recipient is only trimmed and keeps its plus sign. The body is
        // expected under both the sms_body key and EXTRA_TEXT.
        assertEquals("smsto:+15550100", sms.getDataString());
        assertEquals("On my way", sms.getStringExtra("sms_body"));
        assertEquals("On my way", sms.getStringExtra(Intent.EXTRA_TEXT));

        Intent gmail = dispatch("gmail", "a@b.co", "Report", "Body");
        assertEquals(Intent.ACTION_SENDTO, gmail.getAction());
        assertEquals("mailto:a@b.co", gmail.getDataString());
        // gmail pins the intent to a package, while email (below) leaves the package null so any
        // mail app can take it.
        assertEquals("com.google.android.gm", gmail.getPackage());
        assertEquals("Report", gmail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", gmail.getStringExtra(Intent.EXTRA_TEXT));

        Intent email = dispatch("email", "a@b.co", "", "Body");
        assertEquals("mailto:a@b.co", email.getDataString());
        assertNull("any mail app", email.getPackage());
        // An empty subject is not added as an extra at all.
        assertFalse("no empty subject", email.hasExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Opening Email...", ShadowToast.getTextOfLatestToast());

        // Without Gmail the pinned launch fails; the unpinned chooser still starts from a non-Activity Context.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), new ResolveInfo());
        Intent mailChooser = dispatch("gmail", "a@b.co", "Report", "Body");
        assertEquals(Intent.ACTION_CHOOSER, mailChooser.getAction());
        Intent unpinned = mailChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(unpinned.getPackage());
        assertEquals("Report", unpinned.getStringExtra(Intent.EXTRA_SUBJECT));
        // Switched back so the following starts are recorded without needing a resolver.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // "social" and "telegram" both get a plain-text ACTION_SEND chooser. Only the action, type
        // and text are checked, not the recipient.
        for (String other : new String[] {"social", "telegram"}) {
            Intent chooser = dispatch(other, "@someone", "", "Post this");
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("Post this", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
