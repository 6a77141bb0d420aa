package my.gov.zalnelor.myALUMNI.friend;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import my.gov.zalnelor.myALUMNI.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the name, nicename, email and employment status of the person in the "json_person" extra,
 * read under the keys that PersonDetailsActivity reads.
 */
public class FriendInfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.friend_info);

        String strPerson = getIntent().getStringExtra("json_person");
        if (strPerson != null) {
            try {
                JSONObject jsonPerson = new JSONObject(strPerson);
                ((TextView) findViewById(R.id.tvName)).setText(jsonPerson.optString("display_name"));
                // The feed rows send the nicename as user_nicename.
                ((TextView) findViewById(R.id.tvNicename)).setText(jsonPerson.optString("nicename", jsonPerson.optString("user_nicename")));
                ((TextView) findViewById(R.id.tvEmail)).setText(jsonPerson.optString("user_email"));
                ((TextView) findViewById(R.id.tvEmpStatus)).setText(jsonPerson.optString("emp_status"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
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
