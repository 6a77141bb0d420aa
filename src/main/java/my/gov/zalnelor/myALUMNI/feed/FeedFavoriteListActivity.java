package my.gov.zalnelor.myALUMNI.feed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.friend.FriendListAdapter;
import my.gov.zalnelor.myALUMNI.model.Friend;
import my.gov.zalnelor.myALUMNI.util.JSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the users who liked the item given by the "id" extra (GET activities/favorites).
 */
public class FeedFavoriteListActivity extends AppCompatActivity {
    private String serverUrl = "";
    private String apiKey = "";
    JSONParser jsonParser = new JSONParser();
    ListView listView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.likes);

        Intent intent = getIntent();
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");

        listView = findViewById(R.id.listView);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("feed_id", String.valueOf(intent.getIntExtra("id", 0)));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("apikey", apiKey);
        headers.put("authkey", prefs.getString("AUTH_KEY", null));

        new CloudFetchFavoriteTask(this, params, headers).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class CloudFetchFavoriteTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        private String url = serverUrl + "activities/favorites";
        private JSONArray jsonArrayMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudFetchFavoriteTask(Context context, HashMap<String, String> params, HashMap<String, String> headers) {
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
            String jsonStr = jsonParser.makeServiceCall(url, "GET", params, headers);
            if (jsonStr != null) {
                try {
                    jsonArrayMain = new JSONArray(jsonStr);
                } catch (JSONException e) {
                    Log.e("CloudFetchFavoriteTask", "Couldn't parse data");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ArrayList<Friend> arrayList = new ArrayList<Friend>();
            try {
                if (jsonArrayMain != null) {
                    for (int i = 0; i < jsonArrayMain.length(); i++) {
                        JSONObject jsonObjectUser = jsonArrayMain.getJSONObject(i);
                        Friend friend = new Friend();
                        friend.setId(jsonObjectUser.getInt("id"));
                        friend.setName(jsonObjectUser.getString("name"));
                        friend.setNicename(jsonObjectUser.getString("nicename"));
                        friend.setEmail(jsonObjectUser.getString("email"));
                        friend.setPictureUrl(jsonObjectUser.getString("picture_url"));
                        friend.setEmpStatus(jsonObjectUser.getString("emp_status"));
                        arrayList.add(friend);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            listView.setAdapter(new FriendListAdapter(getApplicationContext(), arrayList));

            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }
}
