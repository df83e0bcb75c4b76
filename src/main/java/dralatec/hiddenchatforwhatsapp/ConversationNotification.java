/*
 * Walks a notification's actions in order and keeps the first one that accepts free-text input. It
 * exposes that action and its RemoteInputs for NotificationReplier to fire.
 */
package dralatec.hiddenchatforwhatsapp;

import android.app.Notification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

/**
 * One conversation's reply handle: the reply action (an action with RemoteInputs) of its latest
 * notification, or null when the notification has none.
 */
public class ConversationNotification {


    private NotificationCompat.Action action;



    public ConversationNotification(Notification notification) {

        // The action == null test ends the loop at the first match, so a later action with inputs
        // never replaces an earlier one.
        for (int i = 0; action == null && i < NotificationCompat.getActionCount(notification); i++) {
            NotificationCompat.Action candidate = NotificationCompat.getAction(notification, i);
            if (candidate.getRemoteInputs() != null && candidate.getRemoteInputs().length > 0) {
                action = candidate;
            }
        }

    }

    public NotificationCompat.Action getAction() {

        return action;

    }

    /**
     * Empty when there is no reply action.
     */
    public RemoteInput[] getRemoteInputs() {

        // An empty array lets callers loop over the inputs without checking for null.
        return action == null ? new RemoteInput[0] : action.getRemoteInputs();

    }

}
