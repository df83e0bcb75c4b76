/*
 * Builds messenger-style StatusBarNotifications, hands them to NotifyListener and reads back the
 * reply broadcasts, for the tests in this package. chat and group both go through message; posted
 * wraps each Notification under the messenger's package. The shared counter ids numbers both
 * notifications and reply PendingIntents. post drains the main looper after delivering, and
 * replies collects what sending the reply actions fired.
 */
package dralatec.hiddenchatforwhatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the messenger's side. Builds notifications as the messenger posts them, posts them
 * through NotifyListener as Android does, and reads back what a reply action delivered.
 */
final class Posts
{
    /**
     * The package NotifyListener is expected to accept; a notification from any other package is
     * ignored.
     */
    static final String MESSENGER = "com.whatsapp";
    /**
     * replies picks out broadcasts by this action.
     */
    static final String REPLY_ACTION = "test.REPLY";
    /** The reply action carries two RemoteInputs; NotificationReplier puts the text under each. */
    static final String[] REPLY_KEYS = {"reply_text", "android.intent.extra.TEXT"};
    /**
     * Static and never reset, so values only need to differ. Distinct request codes matter because
     * getBroadcast with an equal intent, where extras don't count, would return the first
     * PendingIntent and keep its "to".
     */
    private static int ids;

    static Context app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Notification access, as Android records it when the user enables the listener. */
    static void grantAccess()
    {
        // The setting holds flattened component names; StartTest shows that another listener's
        // name alone does not grant access.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app(), NotifyListener.class).flattenToString());
    }

    /** A one-to-one message with a reply action and no photo. */
    static StatusBarNotification chat(String name, String text)
    {
        return message(name, null, text, true, null);
    }

    /** A group message from sender, with a reply action. */
    static StatusBarNotification group(String group, String sender, String text)
    {
        return message(group, sender, text, true, null);
    }

    /** sender is null for a one-to-one chat; largeIcon is the contact's photo or null. */
    static StatusBarNotification message(String conversation, String sender, String text, boolean reply, Bitmap largeIcon)
    {
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(new Person.Builder().setName("You").build());
        // Only a group gets a conversation title and the group flag; a one-to-one chat names the
        // person as the conversation.
        if (sender != null)
        {
            style.setConversationTitle(conversation);
            style.setGroupConversation(true);
        }
        style.addMessage(text, System.currentTimeMillis(), new Person.Builder().setName(sender != null ? sender : conversation).build());
        // The content title is "Team: Bob" for a group and just "Ann" for a chat; the group key is
        // shared with summary.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app(), "messages")
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(sender != null ? conversation + ": " + sender : conversation)
                .setContentText(text)
                .setLargeIcon(largeIcon)
                .setGroup("messages")
                .setStyle(style);
        if (reply)
        {
            // FLAG_MUTABLE is needed because the reply text is filled into the intent when it is
            // sent.
            NotificationCompat.Action.Builder action = new NotificationCompat.Action.Builder(0, "Reply",
                    PendingIntent.getBroadcast(app(), ++ids, new Intent(REPLY_ACTION).putExtra("to", conversation),
                            PendingIntent.FLAG_MUTABLE));
            for (String key : REPLY_KEYS)
            {
                action.addRemoteInput(new RemoteInput.Builder(key).setLabel("Reply").build());
            }
            builder.addAction(action.build());
        }
        return posted(builder.build());
    }

    /** The summary the messenger posts over a group of notifications. */
    static StatusBarNotification summary()
    {
        // Same group key, with setGroupSummary, and the title the test expects never to be
        // registered.
        return posted(new NotificationCompat.Builder(app(), "messages")
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle("WhatsApp")
                .setContentText("3 new messages")
                .setGroup("messages")
                .setGroupSummary(true)
                .build());
    }

    static StatusBarNotification posted(Notification notification)
    {
        return posted(MESSENGER, notification);
    }

    @SuppressWarnings("deprecation")
    static StatusBarNotification posted(String pkg, Notification notification)
    {
        // Package and op package are both pkg, with a fresh id, no tag, uid 0 and the current
        // time.
        return new StatusBarNotification(pkg, pkg, ++ids, null, 0, 0, 0, notification,
                Process.myUserHandle(), System.currentTimeMillis());
    }

    /** Posts each notification to one NotifyListener, as Android does, and lets the main thread run. */
    static NotifyListener post(StatusBarNotification... notifications)
    {
        // A new listener per call, so anything that must last between calls has to live outside
        // the instance.
        NotifyListener listener = Robolectric.setupService(NotifyListener.class);
        for (StatusBarNotification sbn : notifications)
        {
            listener.onNotificationPosted(sbn);
        }
        // Runs posted work and local broadcasts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    /**
     * What the reply actions received, oldest first: for each delivered reply, the conversation it
     * was addressed to and its RemoteInput results.
     */
    static java.util.List<Bundle> replies()
    {
        java.util.List<Bundle> replies = new java.util.ArrayList<>();
        // Robolectric records every broadcast sent on the application, in order, including fired
        // PendingIntents.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            if (REPLY_ACTION.equals(intent.getAction()))
            {
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                // "to" shares the bundle with the reply text, so it must not be one of REPLY_KEYS.
                results.putString("to", intent.getStringExtra("to"));
                replies.add(results);
            }
        }
        return replies;
    }
}
