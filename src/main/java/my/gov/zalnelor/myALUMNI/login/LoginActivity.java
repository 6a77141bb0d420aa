package my.gov.zalnelor.myALUMNI.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import my.gov.zalnelor.myALUMNI.R;

/**
 * Hosts the login dialog. A successful login replaces this screen with the main screen.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.login);

        Intent intent = getIntent();
        if (savedInstanceState == null) {
            LoginDialogFragment.newInstance(intent.getStringExtra("server_url"), intent.getStringExtra("api_key"))
                    .show(getSupportFragmentManager(), "login");
        }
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
