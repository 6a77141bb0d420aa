/*
 * Shows the incoming friend requests and the current friends as two expandable groups, and offers
 * a search box that opens a person search. onCreate reads the server address and key from the
 * Intent. When a network is up, it starts CloudFetchFriendTask, which GETs a single JSON object.
 * On completion the task passes that object to populateData, which builds the request group and
 * then the friends group. It then sets FriendRequestListAdapter on the ExpandableListView and
 * expands both groups. Tapping a child opens PersonDetailsActivity with a JSON object built from
 * that Friend.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.model.Friend;
import my.gov.zalnelor.myALUMNI.search.PersonDetailsActivity;
import my.gov.zalnelor.myALUMNI.search.PersonListActivity;
import my.gov.zalnelor.myALUMNI.util.JSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequestListActivity extends AppCompatActivity {
	private ExpandableListView expListView;
	/**
	 * Set from populateData, so index 0 is the request group and index 1 the friends group.
	 */
	private ArrayList<FriendRequestListAdapter.ExpandListGroup> expListItems;
	private FriendRequestListAdapter expAdapter;

	private String serverUrl = "";
	private String apiKey = "";
	JSONParser jsonParser = new JSONParser();
	SearchView searchView = null;
	int action = 0;
	int personId = 0;
	String content = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_request_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.friend);

		Intent intent = getIntent();
		serverUrl = intent.getStringExtra("server_url");
		apiKey = intent.getStringExtra("api_key");

		expListView = (ExpandableListView) findViewById(R.id.expListView);

		// When offline no request is made and no message is shown, so the screen stays empty.
		if(isConnected(getApplicationContext())) {
			System.out.println("Fetching post from cloud");
			HashMap<String, String> params = new HashMap<String, String>();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Null when no AUTH_KEY has been stored; it is still sent under the authkey header.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_search, menu);

		// The SearchView is kept in a field because the submit listener below reads it.
		final MenuItem menuItemSearch = menu.findItem(R.id.action_search);
		searchView = (SearchView) menuItemSearch.getActionView();

		searchView.setQueryHint(getResources().getString(R.string.search_alumni));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				System.out.println("SearchOnQueryTextSubmit: " + query);

				// Comment below statement if you don't want to iconify the widget once user click on it
				if (!searchView.isIconified()) {
					searchView.setIconified(true);
				}
				// Collapsing the action view closes the search box after each submit.
				menuItemSearch.collapseActionView();

				// Submitting opens a person search screen with the query as its keyword; this
				// screen's lists are not filtered.
				Intent intent = new Intent(FriendRequestListActivity.this, PersonListActivity.class);
				intent.putExtra("server_url", serverUrl);
				intent.putExtra("api_key", apiKey);
				intent.putExtra("keyword", query);
				startActivity(intent);
				// Returning false does not consume the submit, so SearchView may also run its own
				// default handling.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing alone does nothing; only a submit acts on the query.
				return false;
			}
		});


		return true;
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


	/*
	 * Preparing the list data
	 */
	public ArrayList<FriendRequestListAdapter.ExpandListGroup> populateData(JSONObject jsonObjectMain) {

		// The result always holds exactly two groups, the requests first and then the friends,
		// even when the response is empty.
		ArrayList<FriendRequestListAdapter.ExpandListGroup> list = new ArrayList<FriendRequestListAdapter.ExpandListGroup>();

		// List of request friends
		ArrayList<Friend> listRequestFriends = new ArrayList<Friend>();

		FriendRequestListAdapter.ExpandListGroup requestFriendsGroup = new FriendRequestListAdapter.ExpandListGroup();
		requestFriendsGroup.setName(getResources().getString(R.string.friend_request).toUpperCase());
		try {
			// A null object, from a failed fetch or parse, leaves this group with no parsed
			// friends.
			if (jsonObjectMain != null) {
				// A missing key is not an error and simply gives an empty group.
				if (jsonObjectMain.has("request_friends")) {
					JSONArray jsonArrayRequestFriends = jsonObjectMain.getJSONArray("request_friends");
					for (int i = 0; i < jsonArrayRequestFriends.length(); i++) {
						JSONObject jsonObjectFriend = jsonArrayRequestFriends.getJSONObject(i);

						Friend friend = new Friend();
						// A missing or mistyped field throws and ends this loop, and setItems
						// below is then skipped for this group.
						friend.setId(jsonObjectFriend.getInt("id"));
						friend.setName(jsonObjectFriend.getString("name"));
						friend.setNicename(jsonObjectFriend.getString("nicename"));
						friend.setEmail(jsonObjectFriend.getString("email"));
						friend.setPictureUrl(jsonObjectFriend.getString("picture_url"));
						friend.setEmpStatus(jsonObjectFriend.getString("emp_status"));
						listRequestFriends.add(friend);

					}
				}
			}
			requestFriendsGroup.setItems(listRequestFriends);
		} catch (JSONException e) {
			e.printStackTrace();
		}


		// List of friends
		ArrayList<Friend> listFriends = new ArrayList<Friend>();

		// The friends group is built the same way as the request group, but from the "friends"
		// array.
		FriendRequestListAdapter.ExpandListGroup friendsGroup = new FriendRequestListAdapter.ExpandListGroup();
		friendsGroup.setName(getResources().getString(R.string.friend).toUpperCase());
		try {
			if (jsonObjectMain != null) {
				if (jsonObjectMain.has("friends")) {
					JSONArray jsonArrayFriends = jsonObjectMain.getJSONArray("friends");
					for (int i = 0; i < jsonArrayFriends.length(); i++) {
						JSONObject jsonObjectFriend = jsonArrayFriends.getJSONObject(i);

						Friend friend = new Friend();
						friend.setId(jsonObjectFriend.getInt("id"));
						friend.setName(jsonObjectFriend.getString("name"));
						friend.setNicename(jsonObjectFriend.getString("nicename"));
						friend.setEmail(jsonObjectFriend.getString("email"));
						friend.setPictureUrl(jsonObjectFriend.getString("picture_url"));
						friend.setEmpStatus(jsonObjectFriend.getString("emp_status"));
						listFriends.add(friend);
					}
				}
			}
			friendsGroup.setItems(listFriends);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This order fixes the group indexes that onPostExecute expands and that the child click
		// handler receives.
		list.add(requestFriendsGroup);
		list.add(friendsGroup);

		return list;
	}

	private class CloudFetchFriendTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pDialog;
		/**
		 * The endpoint does not include a person id, and the personId given to the task is not
		 * used in the request.
		 */
		private String url = serverUrl + "friends/";
		private JSONObject jsonMain = null;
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
			String jsonStr = jsonParser.makeServiceCall(url, "GET", params, headers);

			if (jsonStr != null) {
				try {
					// The response must be a JSON object, not an array; a parse failure leaves
					// jsonMain null.
					jsonMain = new JSONObject(jsonStr);
				} catch (JSONException e) {
					Log.e("CloudDataUpdateTask", "Couldn't parse data");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Populating data
			expListItems = populateData(jsonMain);

			expAdapter = new FriendRequestListAdapter(FriendRequestListActivity.this, expListItems);
			expListView.setAdapter(expAdapter);
			// Both indexes exist because populateData always returns two groups.
			expListView.expandGroup(0); // Expand group
			expListView.expandGroup(1); // Expand group

			expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
											int childPosition, long id) {
					// getChild returns the Friend at that group and child position, so the cast
					// matches what populateData stored.
					Friend friend = (Friend) expAdapter.getChild(groupPosition, childPosition);
					Intent intent = new Intent(v.getContext(), PersonDetailsActivity.class);
					intent.putExtra("server_url", serverUrl);
					intent.putExtra("api_key", apiKey);

					// The server JSON is not kept, so the person object is rebuilt from the Friend,
					// with name and email under the keys PersonDetailsActivity reads. emp_field is
					// not read from the response and is sent empty.
					JSONObject jsonFriend = new JSONObject();
					try {
						jsonFriend.put("id", friend.getId());
						jsonFriend.put("display_name", friend.getName());
						jsonFriend.put("nicename", friend.getNicename());
						jsonFriend.put("picture_url", friend.getPictureUrl());
						jsonFriend.put("user_email", friend.getEmail());
						jsonFriend.put("emp_status", friend.getEmpStatus());
						jsonFriend.put("emp_field", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					intent.putExtra("json_person", jsonFriend.toString());
					intent.putExtra("id", friend.getId());
					startActivity(intent);
					// Returning false reports the click as not consumed.
					return false;
				}
			});

			// Dismiss the progress dialog
			if (pDialog.isShowing())
				pDialog.dismiss();
		}

	}
}
