/*
 * Creates one registry per process on first use and keeps a name-to-handle map in memory.
 * NotifyListener puts handles and NotificationReplier reads them, all under the instance's lock. A
 * later put for the same name replaces the earlier handle.
 */
package dralatec.hiddenchatforwhatsapp;

import java.util.HashMap;

/**
 * The single store of the latest reply handle (ConversationNotification) of each conversation, by
 * conversation name.
 */
public class NotificationRegistry {


    private static NotificationRegistry instance;
    /**
     * Held in memory only, so after the process restarts a conversation has no handle until a new
     * notification for it arrives.
     */
    private HashMap<String, ConversationNotification> notifications = new HashMap<>();



    public static synchronized NotificationRegistry getInstance() {

        if (instance == null) {
            instance = new NotificationRegistry();
        }
        return instance;

    }

    public synchronized void putNotification(String converName, ConversationNotification notification) {

        notifications.put(converName, notification);

    }

    /**
     * Returns null when nothing is stored under this name.
     */
    public synchronized ConversationNotification getNotificationByConverName(String converName) {

        return notifications.get(converName);

    }

}
