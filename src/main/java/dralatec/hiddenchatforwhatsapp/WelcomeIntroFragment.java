/*
 * Inflates the welcome slide without attaching it, leaving the parent container to add it; the
 * slide has no behaviour of its own.
 */
package dralatec.hiddenchatforwhatsapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * IntroActivity's first slide: the app's name and what it does.
 */
public class WelcomeIntroFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome_intro, container, false);
    }
}
