/*
 * Tells whether this app is enabled as a notification listener by searching the secure setting
 * that lists enabled listener components for the package name.
 */
package dralatec.hiddenchatforwhatsapp;

import android.content.Context;
import android.provider.Settings;

public class CheckPermission {
    private Context context;



    public CheckPermission(Context context) {
        // Keeps the application context, so a passed Activity is not held.
        this.context = context.getApplicationContext();

    }
    public boolean isNotificationListenerEnabled() {
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains(pkgName);
    }

}
