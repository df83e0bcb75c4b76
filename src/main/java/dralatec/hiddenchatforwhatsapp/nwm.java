package dralatec.hiddenchatforwhatsapp;

import java.util.HashMap;

/**
 * The single store of the latest reply handle (nw) of each conversation, by conversation name.
 */
public class nwm {


    private static nwm instance;
    private HashMap<String, nw> notifications = new HashMap<>();



    public static synchronized nwm getInstance() {

        if (instance == null) {
            instance = new nwm();
        }
        return instance;

    }

    public synchronized void putNotification(String converName, nw notification) {

        notifications.put(converName, notification);

    }

    /**
     * Returns null when nothing is stored under this name.
     */
    public synchronized nw getNotificationByConverName(String converName) {

        return notifications.get(converName);

    }

}
