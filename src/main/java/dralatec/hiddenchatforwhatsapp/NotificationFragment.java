/*
 * Inflates the notification-access slide and wires its button to the system settings screen that
 * lists notification listeners, where the user can grant NotifyListener access. Nothing here
 * checks whether access was granted.
 */
package dralatec.hiddenchatforwhatsapp;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * IntroActivity's slide asking for notification access; its button opens the system's
 * notification-access settings.
 */
public class NotificationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        view.findViewById(R.id.btn_notification_access).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });
        return view;
    }
}
