/*
 * onCreate builds the keyword parameter and the apikey and authkey headers, then starts
 * CloudSearchTask. The task shows a blocking progress dialog and fetches on a background thread.
 * Back on the main thread it turns the JSON array into Friend rows for FriendListAdapter. The
 * parsed array stays in the task, so a tapped row can forward the server's object together with
 * its id.
 */
package my.gov.zalnelor.myALUMNI.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
 * Lists the alumni whose name matches the "keyword" extra (GET users/search). Tapping one opens
 * their details, as the friend list does.
 */
public class PersonListActivity extends AppCompatActivity {
    private String serverUrl = "";
    private String apiKey = "";
    JSONParser jsonParser = new JSONParser();
    ListView listView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.search_result);

        Intent intent = getIntent();
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");

        listView = findViewById(R.id.listView);

        HashMap<String, String> params = new HashMap<String, String>();
        // A missing keyword extra is still sent, as "keyword=" with no value, because
        // JSONParser.encode keeps keys whose value is null.
        params.put("keyword", intent.getStringExtra("keyword"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("apikey", apiKey);
        // AUTH_KEY is null when nobody has signed in; JSONParser then leaves the authkey header
        // out rather than sending an empty one.
        headers.put("authkey", prefs.getString("AUTH_KEY", null));

        new CloudSearchTask(this, params, headers).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class CloudSearchTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        /**
         * Built when the task is constructed, after onCreate has read serverUrl. The path is
         * appended directly, so serverUrl needs its trailing slash, as a base of "…/api/" gives
         * "…/api/users/search".
         */
        private String url = serverUrl + "users/search";
        private JSONArray jsonArrayMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudSearchTask(Context context, HashMap<String, String> params, HashMap<String, String> headers) {
            this.context = context;
            this.params = params;
            this.headers = headers;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the user cannot dismiss it and use the screen before the list
            // arrives.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // JSONParser returns the body even for error statuses, and null only when the call
            // itself fails. An error reply that is a JSON object rather than an array fails to
            // parse here, leaving jsonArrayMain null.
            String jsonStr = jsonParser.makeServiceCall(url, "GET", params, headers);
            if (jsonStr != null) {
                try {
                    jsonArrayMain = new JSONArray(jsonStr);
                } catch (JSONException e) {
                    Log.e("CloudSearchTask", "Couldn't parse data");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ArrayList<Friend> arrayList = new ArrayList<Friend>();
            // One exception ends the whole loop. If the third object lacks "emp_status", the rows
            // built from the first two are kept and the rest are dropped.
            try {
                // With no array the list ends up empty, but it still gets its adapter and click
                // listener.
                if (jsonArrayMain != null) {
                    for (int i = 0; i < jsonArrayMain.length(); i++) {
                        JSONObject jsonObjectPerson = jsonArrayMain.getJSONObject(i);
                        Friend friend = new Friend();
                        friend.setId(jsonObjectPerson.getInt("id"));
                        friend.setName(jsonObjectPerson.getString("name"));
                        friend.setNicename(jsonObjectPerson.getString("nicename"));
                        friend.setEmail(jsonObjectPerson.getString("email"));
                        friend.setPictureUrl(jsonObjectPerson.getString("picture_url"));
                        friend.setEmpStatus(jsonObjectPerson.getString("emp_status"));
                        arrayList.add(friend);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            listView.setAdapter(new FriendListAdapter(getApplicationContext(), arrayList));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The server's own object goes on as json_person, as FriendListActivity does.
                        Intent intent = new Intent(view.getContext(), PersonDetailsActivity.class);
                        intent.putExtra("server_url", serverUrl);
                        intent.putExtra("api_key", apiKey);
                        // arrayList is a prefix of jsonArrayMain in the same order, so a row's
                        // position indexes both. jsonArrayMain is not null here, because a row
                        // exists only for a parsed object.
                        intent.putExtra("json_person", jsonArrayMain.getJSONObject(position).toString());
                        intent.putExtra("id", arrayList.get(position).getId());
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Dismissed only after the adapter is set, so the dialog covers the whole load.
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }
}
