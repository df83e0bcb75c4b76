package dralatec.hiddenchatforwhatsapp.Splash_exit.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import dralatec.hiddenchatforwhatsapp.IntroActivity;
import dralatec.hiddenchatforwhatsapp.R;
import dralatec.hiddenchatforwhatsapp.Splash_exit.model.AdModel;

/**
 * The launcher. Fills adModel, which IntroActivity and MainActivity read, then hands over to
 * IntroActivity; it shows no layout of its own.
 */
public class SplashActivity extends AppCompatActivity {

    public static AdModel adModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adModel = new AdModel(getString(R.string.admob_inter));
        startActivity(new Intent(this, IntroActivity.class));
        finish();
    }
}
