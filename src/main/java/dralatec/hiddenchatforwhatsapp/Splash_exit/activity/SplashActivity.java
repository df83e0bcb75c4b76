/*
 * Starts IntroActivity and finishes in onCreate, so this activity is never shown and is not kept
 * in the back stack.
 */
package dralatec.hiddenchatforwhatsapp.Splash_exit.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import dralatec.hiddenchatforwhatsapp.IntroActivity;
import dralatec.hiddenchatforwhatsapp.Splash_exit.model.AdModel;

/**
 * The launcher: hands over to IntroActivity; it shows no layout of its own. adModel, which
 * IntroActivity and MainActivity read, is filled by MyApplication at every start of the process.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Static, so it disappears with the process and is filled again when MyApplication starts.
     */
    public static AdModel adModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, IntroActivity.class));
        finish();
    }
}
