/*
 * Shows the messages of one conversation with another user and lets the user send that user a new
 * message. The Chat passed in the intent supplies the thread id and the recipient's user id.
 * reloadMessages GETs "chats/friends/<recipientId>/messages", sending the thread id as a parameter
 * and the API and auth keys as headers, and CloudFetchChatTask replaces the list with a
 * ChatMessageAdapter. Tapping send starts CloudAddMessageTask. It POSTs the typed text to
 * "chats/messages" and, on HTTP 200 with a JSON object body, clears the input and reloads the
 * messages. Both tasks show a non-cancelable progress dialog and share this activity's single
 * JSONParser.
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.model.Chat;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageActivity extends AppCompatActivity {

    private String serverUrl = "";
    private String apiKey = "";
    /**
     * Shared by both tasks. CloudAddMessageTask reads its response code after its request, so that
     * code belongs to the most recent request made through this parser.
     */
    JSONParser jsonParser = new JSONParser();
    ListView listView = null;
    SwipeRefreshLayout swipeContainer;
    private TextView tvAuthorName, tvContentText, tvTime;
    private EditText etMessage;
    private ImageView ivContentPicture, ivSend, ivRefresh;
    private CircleImageView ivAuthorPicture;
    private Chat chat = null;
    /**
     * threadId and recipientId both stay 0 when the intent carries no chat.
     */
    private int threadId = 0;
    private int recipientId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_message);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.message);

        //Get extra from intent
        Intent i = getIntent();
        // These extras use the same keys that ChatFragment sets; a missing extra comes back as
        // null.
        serverUrl = i.getStringExtra("server_url");
        apiKey = i.getStringExtra("api_key");
        chat = (Chat) i.getSerializableExtra("chat");

        //Initialize variables
        etMessage = (EditText) findViewById(R.id.etMessage);
        // The optional "content" extra prefills the input box; when it is absent setText receives
        // null and the box shows empty.
        String message = i.getStringExtra("content");
        etMessage.setText(message);

        if (chat != null){
            threadId = chat.getThreadId();
            recipientId = chat.getUserId();
        }

        ivAuthorPicture = (CircleImageView) findViewById(R.id.ivAuthor);
        tvAuthorName = (TextView) findViewById(R.id.tvAuthorName);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvContentText = (TextView) findViewById(R.id.tvAuthorPost);
        ivContentPicture = (ImageView) findViewById(R.id.ivAuthorPost);

        ivSend = (ImageView) findViewById(R.id.ivSend);
        ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
        // Lookup view for data population
        listView = (ListView) findViewById(R.id.listView);

        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String , String> params = new HashMap<String , String>();
                // The request names the recipient, not the thread: thread_id is always "0" and
                // recipient_id holds the other user's id as text, e.g. "17".
                params.put("thread_id", "0");
                params.put("recipient_id", "" + recipientId);
                params.put("content", etMessage.getText().toString());
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(v.getContext().getApplicationContext());
                String authKey = sharedPreferences.getString("AUTH_KEY",null);

                HashMap<String , String> headers = new HashMap<String , String>();
                headers.put("apikey", apiKey);
                headers.put("authkey", authKey);
                new ChatMessageActivity.CloudAddMessageTask(ChatMessageActivity.this,params,headers).execute();
            }
        });

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadMessages();

                // Stop the refresh indicator after a fixed delay
                Handler handler = new Handler();
                // Stops the indicator 4000 ms after the swipe, whether or not the fetch has
                // finished. The fetch task also stops it earlier, but only when it receives
                // messages.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                    }
                }, 4000);
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        // Initial load, using the thread and recipient ids taken from the intent above.
        reloadMessages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Up navigation just closes this activity, returning to whatever screen is beneath it.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only for an active network that reports itself connected. No fetch or send in
     * this activity checks it before starting.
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
     * Each call builds fresh params and headers and starts a new fetch task. The thread id travels
     * as a parameter, e.g. threadId 5 becomes "5", and the task puts the recipient id into the
     * path.
     */
    private void reloadMessages() {
        System.out.println("Re-fetching post from cloud");
        HashMap<String , String> params = new HashMap<String , String>();
        params.put("thread_id", ""+threadId);
        HashMap<String , String> headers = new HashMap<String , String>();
        headers.put("apikey", apiKey);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String authKey = sharedPreferences.getString("AUTH_KEY",null);
        headers.put("authkey", authKey);

        new ChatMessageActivity.CloudFetchChatTask(ChatMessageActivity.this,params,headers).execute();
    }

    /**
     * Background Async Task to send a chat message
     * */
    private class CloudAddMessageTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pDialog;
        /**
         * Fixed when the task is constructed, from the serverUrl held at that moment.
         */
        private String url = serverUrl+"chats/messages";
        /**
         * Stays null when the call returns nothing or the body is not a JSON object.
         */
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudAddMessageTask(Context context, HashMap<String, String> params, HashMap<String, String> headers){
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
            TaskLifecycle.cancelOnDestroy(ChatMessageActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String json = jsonParser.makeServiceCall(url,
                    "POST", params, headers);

            // Check if the Response is not null
            if (json != null){
                try {
                    jsonMain = new JSONObject(json);
                }catch (JSONException e) {
                    Log.e("CloudPostCommentTask", "Couldn't parse data");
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

            try {
                // A send counts as done only with both HTTP 200 and a parsed object. A 200 reply
                // with an empty or non-object body just closes the dialog and keeps the typed
                // text.
                if (jsonParser.getResponseCode() == HttpURLConnection.HTTP_OK){
                    if (jsonMain != null){
                        System.out.println("Successful..");

                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }

                        // The input is cleared only on success, so after any failure the text
                        // stays in the box for another try.
                        etMessage.getText().clear();
                        etMessage.clearFocus();
                        // Toggle the soft keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // toggleSoftInput flips the keyboard's current state rather than hiding
                        // it, so the result depends on whether the keyboard was open.
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                        // Reloads so the sent message shows up; the reload opens its own dialog
                        // after this one has closed.
                        reloadMessages();
                    }else {
                        System.out.println("Error: No data receive..");
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                    }
                }else {
                    // For a non-200 reply, an error body with "code" is printed together with its
                    // "message" (empty if missing); otherwise only the status code is printed. The
                    // dialog closes and the typed text is kept.
                    if (jsonMain != null && jsonMain.has("code")){
                        System.out.println(jsonMain.getString("code") + ": " + jsonMain.optString("message"));
                    }else {
                        if (jsonParser != null){
                            System.out.println("Error: " + jsonParser.getResponseCode());
                        }
                    }
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Background Async Task to fetch the messages with the recipient
     * */
    private class CloudFetchChatTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pDialog;
        /**
         * doInBackground completes this base, e.g. recipient 17 gives serverUrl +
         * "chats/friends/17/messages".
         */
        private String url = serverUrl+"chats/friends/";
        private JSONArray jsonArrayMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;
        int feedId = 0;

        CloudFetchChatTask(Context context, HashMap<String, String> params, HashMap<String, String> headers){
            this.context = context;
            this.params = params;
            this.headers = headers;
            this.feedId = 0;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(ChatMessageActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Appended on the background thread, using the recipientId held at that time.
            // AsyncTask lets each instance run only once, and reloadMessages builds a new task
            // every time, so the suffix is appended once per URL.
            url += recipientId + "/messages";
            String json = jsonParser.makeServiceCall(url,
                    "GET", params, headers);

            // Check if the Response is not null
            if (json != null){
                try {
                    jsonArrayMain = new JSONArray(json);
                } catch (JSONException e) {
                    // A body that is not an array leaves jsonArrayMain null, so the list on screen
                    // is left unchanged.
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

            //Parse JSON String
            if (jsonArrayMain != null){
                // A new list on every fetch; a parse error partway through keeps the messages read
                // before it.
                ArrayList<Chat> arrayList = new ArrayList<>();
                try {
                    for (int i = 0; i < jsonArrayMain.length(); i++) {
                        JSONObject jsonObject = jsonArrayMain.getJSONObject(i);

                        Chat chat = new Chat();

                        // Message elements are flat, apart from a nested "user" object. Each one
                        // needs id, thread_id, type, subject, message and date_sent, plus user.id,
                        // user.nicename and user.picture_url.
                        chat.setId(jsonObject.getInt("id"));
                        chat.setUserId(jsonObject.getJSONObject("user").getInt("id"));
                        chat.setNicename(jsonObject.getJSONObject("user").getString("nicename"));
                        chat.setPictureUrl(jsonObject.getJSONObject("user").getString("picture_url"));
                        chat.setThreadId(jsonObject.getInt("thread_id"));
                        chat.setType(jsonObject.getString("type"));
                        chat.setSubject(jsonObject.getString("subject"));
                        chat.setMessage(jsonObject.getString("message"));
                        chat.setDateSent(jsonObject.getString("date_sent"));

                        arrayList.add(chat);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Create the adapter to convert the array to views
                if (arrayList != null && arrayList.size() > 0){
                    // Reached only for a non-empty result. An empty array shows no toast, keeps
                    // the previous adapter and leaves the swipe indicator to the 4-second handler.
                    System.out.println("Prepare post adapter: " + arrayList.size());
                    // The toast appears only when messages arrived.
                    String title = "Terdapat data baru..";

                    Toast toast = Toast.makeText(getApplicationContext(), title, Toast.LENGTH_SHORT);
                    toast.show();
                    ChatMessageAdapter adapter = new ChatMessageAdapter(getApplicationContext(),arrayList);
                    listView.setAdapter(adapter);

                    swipeContainer.setRefreshing(false);
                }
            }
            // Runs on every outcome, including a null or empty response, so the dialog always
            // closes.
            if (pDialog.isShowing()){
                pDialog.dismiss();
            }

        }
    }
}
