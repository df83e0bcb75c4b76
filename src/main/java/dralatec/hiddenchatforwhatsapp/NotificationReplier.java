/*
 * Looks up the conversation's ConversationNotification in NotificationRegistry and puts the text
 * into a results Bundle under each RemoteInput key. It attaches that bundle to a fresh Intent and
 * fires the action's PendingIntent with the Intent as fill-in. A true result only means the
 * PendingIntent was sent.
 */
package dralatec.hiddenchatforwhatsapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

/**
 * Sends a text into a conversation through the reply action of its stored notification.
 */
public class NotificationReplier
{

    /**
     * Fetched at construction; the registry is a single shared instance, so this replier sees
     * every later put.
     */
    private NotificationRegistry notificationStore = NotificationRegistry.getInstance();
    private Context context;

    public NotificationReplier(Context context)
    {
        this.context = context;
    }

    /**
     * Returns false when no notification is stored under this name, it has no reply action, or its
     * PendingIntent was cancelled.
     */
    public boolean sendReply(String conversationName, String message)
    {
        ConversationNotification conversationNotification = notificationStore.getNotificationByConverName(conversationName);

        if (conversationNotification == null)
        {
            return false;
        }

        //Building intent to send text
        Intent sendIntent = new Intent();
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //Creating bundle to hold text
        Bundle msg = new Bundle();

        // The same text goes under every remote input's result key, so the receiving app finds it
        // whichever key it reads.
        for (RemoteInput remoteIn : conversationNotification.getRemoteInputs())
        {
            msg.putCharSequence(remoteIn.getResultKey(), message);
        }

        // addResultsToIntent stores the bundle in the intent's clip data, where a RemoteInput
        // receiver reads results. With no reply action the input array is empty.
        RemoteInput.addResultsToIntent(conversationNotification.getRemoteInputs(), sendIntent, msg);

        try
        {
            NotificationCompat.Action messageReplyAction = conversationNotification.getAction();

            // Without a reply action there is no intent to fill, so nothing is sent.
            if (messageReplyAction == null)
            {
                return false;
            }

            //sends intent
            messageReplyAction.actionIntent.send(context, 0, sendIntent);
        }
        catch (PendingIntent.CanceledException e)
        {
            return false;
        }
        return true;
    }
}
