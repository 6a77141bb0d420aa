package my.gov.zalnelor.myALUMNI.feed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.util.JSONParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds an activity of the signed-in user: the typed text is posted to activities/add, and the
 * screen closes once the server has stored it.
 */
public class FeedAddActivity extends AppCompatActivity {

    private String serverUrl = "";
    private String apiKey = "";
    JSONParser jsonParser = new JSONParser();
    EditText etContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_add);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.add_activity);

        Intent intent = getIntent();
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");

        etContent = findViewById(R.id.etContent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menuSave:
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("content", etContent.getText().toString());

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("apikey", apiKey);
                headers.put("authkey", prefs.getString("AUTH_KEY", null));

                new CloudAddActivityTask(this, params, headers).execute();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts the activity to activities/add; a 200 reply with a JSON body closes the screen, any
     * other outcome is shown in a toast.
     */
    private class CloudAddActivityTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        private String url = serverUrl + "activities/add";
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudAddActivityTask(Context context, HashMap<String, String> params, HashMap<String, String> headers) {
            this.context = context;
            this.params = params;
            this.headers = headers;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);
            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    Log.e("CloudAddActivityTask", "Couldn't parse data");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing())
                pDialog.dismiss();

            try {
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (jsonMain != null && jsonMain.has("code")) {
                        Toast.makeText(getApplicationContext(), jsonMain.getString("code") + ": " + jsonMain.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Error: " + jsonParser.getResponseCode(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                if (jsonMain == null) {
                    Toast.makeText(getApplicationContext(), "Error: No data receive..", Toast.LENGTH_SHORT).show();
                    return;
                }
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
