/*
 * Reads the server URL and API key from the launching intent only to hand them to the
 * change-password dialog. It shows the stored language as a checked radio button and writes the
 * choice back to the default shared preferences on every change. The up arrow finishes the
 * activity.
 */
package my.gov.zalnelor.myALUMNI.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import my.gov.zalnelor.myALUMNI.R;

/**
 * Settings: the app's language, stored as SETTING_LANGUAGE and applied by PublicPostActivity at
 * the next start, and the change-password dialog.
 */
public class SettingActivity extends AppCompatActivity {

    private String serverUrl = "";
    private String apiKey = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.setting);

        Intent intent = getIntent();
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        RadioGroup rgLanguage = findViewById(R.id.rgLanguage);
        // An unset preference counts as "ms", and any value other than "en" checks Malay; this
        // runs before the listener is attached, so the initial check writes nothing.
        rgLanguage.check("en".equals(prefs.getString("SETTING_LANGUAGE", "ms")) ? R.id.rbEnglish : R.id.rbMalay);
        rgLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any button other than rbEnglish is saved as "ms"; apply() writes in the
                // background without blocking the UI thread.
                prefs.edit().putString("SETTING_LANGUAGE", checkedId == R.id.rbEnglish ? "en" : "ms").apply();
            }
        });

        findViewById(R.id.tvChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time; an extra missing from the intent reaches the
                // dialog as null.
                FragmentChangePassword.newInstance(serverUrl, apiKey).show(getSupportFragmentManager(), "change_password");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
