/*
 * Shows the friends of one person, fetched from the server and listed in a ListView, and opens a
 * follow-up screen when a row is tapped. onCreate reads the server address, key, action, person id
 * and content from the launching Intent. When a network is up, it starts CloudFetchFriendTask. The
 * task runs a progress dialog, performs the GET off the UI thread, and on completion turns the
 * JSON array into Friend rows for FriendListAdapter. The activity fields action, content,
 * serverUrl and apiKey are read later by the row click handler.
 */
package my.gov.zalnelor.myALUMNI.friend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.chat.ChatMessageActivity;
import my.gov.zalnelor.myALUMNI.model.Chat;
import my.gov.zalnelor.myALUMNI.model.Friend;
import my.gov.zalnelor.myALUMNI.search.PersonDetailsActivity;
import my.gov.zalnelor.myALUMNI.util.JSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivity extends AppCompatActivity {
	private String serverUrl = "";
	private String apiKey = "";
	JSONParser jsonParser = new JSONParser();
	ListView listView = null;
	ArrayList<Friend> arrayList = new ArrayList<Friend>();
	FriendListAdapter adapter = null;
	/**
	 * Selects what a row tap does: 1 opens person details, 2 opens a chat, and any other value
	 * leaves taps with no effect.
	 */
	int action = 0;
	int personId = 0;
	String content = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.friend);

		Intent intent = getIntent();
		serverUrl = intent.getStringExtra("server_url");
		apiKey = intent.getStringExtra("api_key");
		action = intent.getIntExtra("action", 0);
		personId = intent.getIntExtra("id", 0);
		content = intent.getStringExtra("content");

		listView = findViewById(R.id.listView);

		// When offline no request is made and no message is shown, so the list stays empty.
		if(isConnected(getApplicationContext())) {
			System.out.println("Fetching post from cloud");
			HashMap<String, String> params = new HashMap<String, String>();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Null when no AUTH_KEY has been stored; it is still put into the headers as is.
			String authKey = prefs.getString("AUTH_KEY", null);;
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("apikey", apiKey);
			headers.put("authkey", authKey);

			new CloudFetchFriendTask(this, params, headers, personId).execute();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	public boolean isConnected(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		else
			return false;
	}

	private class CloudFetchFriendTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pDialog;
		/**
		 * This initializer runs when the task is constructed, so it uses serverUrl as onCreate had
		 * already set it.
		 */
		private String url = serverUrl + "users/";
		private JSONArray jsonArrayMain = null;
		private Context context = null;
		HashMap<String, String> params = null;
		HashMap<String, String> headers = null;
		int personId = 0;

		CloudFetchFriendTask(Context context, HashMap<String, String> params,
							 HashMap<String, String> headers, int personId) {
			this.context = context;
			this.params = params;
			this.headers = headers;
			this.personId = personId;
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress dialog
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Please wait...");
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Making a request to url and getting response
			url += personId + "/friends";
			String jsonStr = jsonParser.makeServiceCall(url, "GET", params, headers);

			if (jsonStr != null) {
				try {
					// On a parse failure jsonArrayMain stays null and onPostExecute builds an
					// empty list.
					jsonArrayMain = new JSONArray(jsonStr);
				} catch (JSONException e) {
					Log.e("CloudDataUpdateTask", "Couldn't parse data");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The toast appears on every completion, including when the request or the parse
			// failed.
			Toast.makeText(getApplicationContext(), "Terdapat data baru..", Toast.LENGTH_SHORT).show();
			// This replaces the activity field, and the click listener reads that field when a tap
			// happens.
			arrayList = new ArrayList<Friend>();
			// A missing or mistyped key throws out of the loop, and the friends already added are
			// still shown.
			try {
				if (jsonArrayMain != null) {
					for (int i = 0; i < jsonArrayMain.length(); i++) {
						JSONObject jsonObjectFriend = jsonArrayMain.getJSONObject(i);

						Friend friend = new Friend();
						friend.setId(jsonObjectFriend.getInt("id"));
						friend.setName(jsonObjectFriend.getString("name"));
						friend.setNicename(jsonObjectFriend.getString("nicename"));
						friend.setEmail(jsonObjectFriend.getString("email"));
						friend.setPictureUrl(jsonObjectFriend.getString("picture_url"));
						friend.setEmpStatus(jsonObjectFriend.getString("emp_status"));
						arrayList.add(friend);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// An empty result sets no adapter or click listener, leaving the ListView blank.
			if(arrayList != null && arrayList.size() > 0) {
				adapter = new FriendListAdapter(getApplicationContext(), arrayList);
				listView.setAdapter(adapter);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Positions match jsonArrayMain indexes because arrayList is filled in the
						// same order from it.
						int friendId = arrayList.get(position).getId();
						System.out.println("friendId: " + friendId);
						switch (action) {
							case 1: // go to person details
								try {
									// The raw server object for the tapped row is passed on, not
									// one rebuilt from the Friend.
									JSONObject jsonObjectprof = jsonArrayMain.getJSONObject(position);
									Intent intent = new Intent(view.getContext(), PersonDetailsActivity.class);
									intent.putExtra("server_url", serverUrl);
									intent.putExtra("api_key", apiKey);
									intent.putExtra("json_person", jsonObjectprof.toString());
									intent.putExtra("id", friendId);
									startActivity(intent);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							case 2: // go to chat message
								Chat chat = new Chat();
								// Thread id 0 is paired with the friend's user id.
								chat.setThreadId(0);
								chat.setUserId(friendId);
								Intent intent = new Intent(view.getContext(), ChatMessageActivity.class);
								intent.putExtra("server_url", serverUrl);
								intent.putExtra("api_key", apiKey);
								intent.putExtra("id", friendId);
								intent.putExtra("chat", chat);
								intent.putExtra("content", content);
								startActivity(intent);
								break;
						}
					}
				});
			}
			// Dismiss the progress dialog
			if (pDialog.isShowing())
				pDialog.dismiss();
		}

	}
}
