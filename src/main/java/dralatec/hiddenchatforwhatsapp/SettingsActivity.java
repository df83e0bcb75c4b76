/*
 * Hosts a PreferenceFragmentCompat inflated from settings_preferences. The preference library
 * writes each change to the default SharedPreferences itself, so this screen has no save step.
 */
package dralatec.hiddenchatforwhatsapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Settings kept in the default preferences and read by CustomChatHeadConfig and ChatHeadService:
 * key_bubble, bubbles_size, key_bubble_position, colorType and bubbles_width_border.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Only on first creation: after a restore the FragmentManager recreates the fragment, and
        // adding another would stack a second one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_preferences, rootKey);
        }
    }
}
