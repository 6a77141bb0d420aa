/*
 * Shows the signed-in user's list of conversations, one row per conversation with its last message
 * and unread count, and opens either a conversation or the friend list from it. The server URL and
 * API key come in through the fragment arguments built by newInstance and are read back in
 * onCreate. The user id and the auth key come from the default shared preferences. reloadChats
 * runs when the view is created, on every resume and on every swipe. When a network is connected
 * it starts CloudFetchChatTask, which GETs "chats", builds Chat rows, pushes the summed unread
 * count to MainActivity and installs a new adapter.
 */
package my.gov.zalnelor.myALUMNI.chat;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.MainActivity;
import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.friend.FriendListActivity;
import my.gov.zalnelor.myALUMNI.model.Chat;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {

    /**
     * The fetch URL is made by appending "chats" directly, so this value must end with a slash for
     * "chats" to become its own path segment.
     */
    private String serverUrl = "";
    private String apiKey = "";
    JSONParser jsonParser = new JSONParser();
    JSONObject jsonUser = null;
    ListView listView = null;
    ArrayList<Chat> arrayList = null;
    SwipeRefreshLayout swipeContainer;
    /**
     * Id of the signed-in user, read from the stored user JSON. It stays 0 when no user is stored
     * or the JSON has no "id", and it is passed to the friend list under "id".
     */
    int userId = 0;

    /**
     * Packs both values into the argument bundle, which survives re-creation of the fragment;
     * onCreate reads them back from there.
     */
    public static ChatFragment newInstance(String serverUrl , String apiKey) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("serverUrl", serverUrl);
        args.putString("apiKey", apiKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no argument bundle both values fall back to empty strings. With a bundle that lacks
        // a key, Bundle.getString returns null instead.
        serverUrl = getArguments() != null ? getArguments().getString("serverUrl") : "";
        apiKey = getArguments() != null ? getArguments().getString("apiKey") : "";
        // Without this call the fragment's onPrepareOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        // The cast is guarded so the title is only set when the host activity is an
        // AppCompatActivity.
        if (getActivity() instanceof AppCompatActivity){
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.chat);
        }

        // Lookup view for data population
        listView = (ListView) view.findViewById(R.id.listView);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh indicator is stopped later, either by reloadChats' offline branch or
                // at the end of the task's onPostExecute.
                reloadChats();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        //get user id
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext().getApplicationContext());
        // For example, a stored user {"id": 42, ...} gives userId 42. Malformed JSON only prints a
        // stack trace and leaves userId at 0.
        String jsonString = sharedPreferences.getString("AUTH_JSON_USER",null);

        if (jsonString != null) {
            try {
                JSONObject user = new JSONObject(jsonString);
                if (user.has("id")){
                    userId = user.getInt("id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Add data to the list and register item click events
        reloadChats();

        // onResume runs after this and calls reloadChats again, so the first display starts two
        // fetches, each with its own progress dialog.
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present. The menu is
        // prepared again on every invalidation, so the item is added only once.
        if (menu.findItem(R.id.action_add) == null) {
            getActivity().getMenuInflater().inflate(R.menu.menu_add, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add) {
            // Opens the friend list with action code 2 and this user's id. The server URL and API
            // key go under the same "server_url" and "api_key" extras that ChatMessageActivity
            // reads.
            Intent intent = new Intent(getActivity(), FriendListActivity.class);
            intent.putExtra("server_url", serverUrl);
            intent.putExtra("api_key", apiKey);
            intent.putExtra("action", 2);
            intent.putExtra("id", userId);
            startActivity(intent);

            // Returning true consumes the click; every other item falls through to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the "AUTH_KEY" preference, which is null when nobody has signed in, and sends it with
     * the API key as headers. The params map stays empty because this request sends only headers.
     */
    private void reloadChats() {
        String authKey = null;
        // Get user data
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext().getApplicationContext());
        authKey = sharedPreferences.getString("AUTH_KEY",null);

        // When offline nothing is fetched, the list keeps its previous content and the swipe
        // indicator stops.
        if (isConnected(getActivity().getApplicationContext())){
            System.out.println("Fetching post from cloud");
            HashMap<String , String> params = new HashMap<String , String>();
            HashMap<String , String> headers = new HashMap<String , String>();
            headers.put("apikey", this.apiKey);
            headers.put("authkey", authKey);
            // Every call builds a new task and nothing here cancels earlier ones, so overlapping
            // reloads each set an adapter, in the order they finish.
            new CloudFetchChatTask(getActivity(), params, headers).execute();
        } else {
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Returns true only when there is an active network and it reports itself connected; with no
     * active network, e.g. in airplane mode, it returns false.
     */
    public boolean isConnected(Context context) {
        ConnectivityManager cm =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs after onCreateView on first display and again each time the fragment comes back to the
     * front, for example on returning from a conversation, so unread counts are refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadChats();
    }

    /**
     * Background Async Task to fetch the chat list
     * */
    private class CloudFetchChatTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pDialog;
        /**
         * Built once, when the task is constructed, from the serverUrl held at that moment.
         */
        private String url = serverUrl+"chats";
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these two in that
         * order. It stays null when the call returns nothing or the body is not a JSON array.
         */
        private JSONArray jsonArrayMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudFetchChatTask(Context context, HashMap<String, String> params, HashMap<String, String> headers){
            this.context = context;
            this.params = params;
            this.headers = headers;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(ChatFragment.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs off the UI thread. A null response skips parsing, which leaves jsonArrayMain
            // null.
            String json = jsonParser.makeServiceCall(url,
                    "GET", params, headers);

            // Check if the Response is not null
            if (json != null){
                try {
                    jsonArrayMain = new JSONArray(json);
                } catch (JSONException e) {
                    // A body that is not an array, such as an error object, is only logged here;
                    // onPostExecute then finds no rows and leaves the list as it was.
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }

            }
            return null;
        }

        /**
         * After completing background task
         * Updating registered UI views with data
         * **/
        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);

            // The list is replaced rather than appended to. The click listener reads the row from
            // the adapter it was set with, so a failed or empty refresh that keeps the old rows
            // keeps their clicks right.
            arrayList = new ArrayList<>();

            // Sum of total_unread over all rows. For example, three conversations with 2, 0 and 5
            // unread give a badge of 7.
            int chatCount = 0;
            //Parse JSON String
            try {
                if (jsonArrayMain != null) {
                    // Each element needs a "user" object with id, name, nicename and picture_url,
                    // a "last_message" object with id, thread_id, type, subject, message and
                    // date_sent, and top-level total_unread and total. A missing key throws and
                    // jumps to the catch, which keeps the rows parsed so far but skips the badge
                    // update.
                    for (int i = 0; i < jsonArrayMain.length(); i++) {
                        JSONObject jsonObject = jsonArrayMain.getJSONObject(i);

                        Chat chat = new Chat();
                        chat.setUserId(jsonObject.getJSONObject("user").getInt("id"));
                        chat.setName(jsonObject.getJSONObject("user").getString("name"));
                        chat.setNicename(jsonObject.getJSONObject("user").getString("nicename"));
                        chat.setPictureUrl(jsonObject.getJSONObject("user").getString("picture_url"));
                        chat.setId(jsonObject.getJSONObject("last_message").getInt("id"));
                        chat.setThreadId(jsonObject.getJSONObject("last_message").getInt("thread_id"));
                        chat.setType(jsonObject.getJSONObject("last_message").getString("type"));
                        chat.setSubject(jsonObject.getJSONObject("last_message").getString("subject"));
                        chat.setMessage(jsonObject.getJSONObject("last_message").getString("message"));
                        chat.setDateSent(jsonObject.getJSONObject("last_message").getString("date_sent"));
                        chat.setUnread(jsonObject.getInt("total_unread"));
                        chat.setTotal(jsonObject.getInt("total"));
                        chatCount += chat.getUnread();

                        arrayList.add(chat);
                    }

                    //Update notification badge counter
                    MainActivity.getInstance().updateMessageCounter(chatCount);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Create the adapter to convert the array to views
            if (arrayList != null && arrayList.size() > 0){
                // Only a non-empty result replaces the adapter. An empty array or a failed fetch
                // leaves the old rows and their click listener in place.
                ChatAdapter adapter = new ChatAdapter(context, arrayList);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // The Chat comes from the adapter the clicked view belongs to, so it is
                        // the row exactly as it is shown.
                        Chat chat = (Chat) parent.getItemAtPosition(position);
                        Intent intent = new Intent(view.getContext(), ChatMessageActivity.class);
                        intent.putExtra("server_url", serverUrl);
                        intent.putExtra("api_key", apiKey);
                        // ChatMessageActivity reads this back with getSerializableExtra and takes
                        // the thread id and the other user's id from it.
                        intent.putExtra("chat", chat);
                        startActivity(intent);

                    }
                });
            }

            // Reached on every outcome, so the swipe indicator stops and the modal dialog always
            // closes.
            swipeContainer.setRefreshing(false);
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }
}
