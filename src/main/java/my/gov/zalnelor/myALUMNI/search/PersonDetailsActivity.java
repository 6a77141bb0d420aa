/*
 * Shows another member's profile and lets the current user manage a friendship with them, send a
 * message, or open their gallery, friend list and details. onCreate reads the server URL, API key,
 * user id and person JSON from the launching Intent, fills the header, and wires each button to
 * its own activity. When a network is up it starts CloudFetchFriendFeedTask, which loads the
 * friendship state, counts, gallery and posts in one GET and fills the list. The friendship button
 * builds a popup from the shared friendStatus and friendRequest fields, and
 * CloudFetchFriendshipTask POSTs the chosen action and updates those fields on success. Both tasks
 * share one JSONParser and read its response code after their request.
 */
package my.gov.zalnelor.myALUMNI.search;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.chat.ChatMessageActivity;
import my.gov.zalnelor.myALUMNI.feed.FeedViewAdapter;
import my.gov.zalnelor.myALUMNI.friend.FriendInfoActivity;
import my.gov.zalnelor.myALUMNI.friend.FriendListActivity;
import my.gov.zalnelor.myALUMNI.model.Chat;
import my.gov.zalnelor.myALUMNI.model.Post;
import my.gov.zalnelor.myALUMNI.profile.GalleryActivity;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonDetailsActivity extends AppCompatActivity {


    //connection to restful server
    private String serverUrl = "";
    private String apiKey = "";
    /**
     * One parser instance is used by both tasks; getResponseCode() is read in onPostExecute and
     * reports the status of the last request made through it.
     */
    JSONParser jsonParser = new JSONParser();

    TextView tvFriendshipButton;
    TextView tvMessageButton = null;

    RecyclerView recyclerView = null;
    FeedViewAdapter feedAdapter;

    /**
     * JSON array text of the person's gallery, set by the feed task; it stays null until that task
     * succeeds, and is then passed on as the "json_gallery" extra.
     */
    String strGallery = null;
    TextView tvFriends;
    TextView tvGallery = null;

    /**
     * Id of the person shown, from the "id" extra (0 if absent); it is sent as "friend_id" in
     * friendship requests and used in the feed URL.
     */
    int friendId = 0;
    /**
     * Friendship state: -1 none, 0 pending, 1 accepted. It stays -1 until the feed task reads
     * "friend_status", and the friendship task changes it after each successful action.
     */
    int friendStatus = -1;
    /**
     * Only meaningful while friendStatus is 0: true selects the incoming-request menu (accept or
     * reject), false selects the menu for this user's own outgoing request (cancel).
     */
    boolean friendRequest = false;
    /**
     * Stays null if the "json_person" extra cannot be parsed; every later use checks for null
     * first.
     */
    JSONObject jsonPerson = null;

    /**
     * Replaced by a new menu on every click of the friendship button.
     */
    PopupMenu popup = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.friend_profile);

        Intent intent = getIntent();
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");
        friendId = intent.getIntExtra("id", 0);

        try {

            // A parse failure is only logged, leaving jsonPerson null, so the header stays at its
            // layout defaults and the gallery, friend and detail screens get no person data.
            jsonPerson = new JSONObject(intent.getStringExtra("json_person"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        tvFriendshipButton = (TextView)PersonDetailsActivity.this.findViewById(R.id.tvFriendshipButton);
        tvFriendshipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The menu is rebuilt on each click so item visibility always matches the current
                // friendStatus, which the tasks may have changed since the last click.
                popup = new PopupMenu(PersonDetailsActivity.this, tvFriendshipButton);
                popup.getMenuInflater().inflate(R.menu.menu_friendship_action, popup.getMenu());

                // Exactly one action is shown per state. Example: status 0 with friendRequest true
                // shows Accept and Reject only. A status outside -1, 0 and 1 matches no branch, so
                // items keep the visibility set in the menu resource.
                if ( friendStatus == -1 ) {

                    //no friendship yet
                    popup.getMenu().findItem(R.id.menuFriendshipApply).setVisible(true);
                    popup.getMenu().findItem(R.id.menuFriendshipCancelRequest).setVisible(false);
                    popup.getMenu().findItem(R.id.menuFriendshipAccepted).setVisible(false);
                    popup.getMenu().findItem(R.id.menuFriendshipRejected).setVisible(false);
                    popup.getMenu().findItem(R.id.menuFriendshipWidthdraw).setVisible(false);

                } else if ( friendStatus == 0 && friendRequest ) {

                    // incoming request
                    // only for accept, reject
                    popup.getMenu().findItem(R.id.menuFriendshipApply).setVisible(false);
                    popup.getMenu().findItem(R.id.menuFriendshipCancelRequest).setVisible(false);
                    popup.getMenu().findItem(R.id.menuFriendshipAccepted).setVisible(true);
                    popup.getMenu().findItem(R.id.menuFriendshipRejected).setVisible(true);
                    popup.getMenu().findItem(R.id.menuFriendshipWidthdraw).setVisible(false);

                } else if ( friendStatus == 0 && !friendRequest) {

                    //waiting approval from other party
                    //only for cancel request
                    popup.getMenu().findItem(R.id.menuFriendshipApply).setVisible(false);
                    popup.getMenu().findItem(R.id.menuFriendshipCancelRequest).setVisible(true);
                    popup.getMenu().findItem(R.id.menuFriendshipAccepted).setVisible(false);
                    popup.getMenu().findItem(R.id.menuFriendshipRejected).setVisible(false);
                    popup.getMenu().findItem(R.id.menuFriendshipWidthdraw).setVisible(false);

                } else if ( friendStatus == 1) {

                    //accepted
                    // only for withdraw friendship
                    popup.getMenu().findItem(R.id.menuFriendshipApply).setVisible(false);
                    popup.getMenu().findItem(R.id.menuFriendshipCancelRequest).setVisible(false);
                    popup.getMenu().findItem(R.id.menuFriendshipAccepted).setVisible(false);
                    popup.getMenu().findItem(R.id.menuFriendshipRejected).setVisible(false);
                    popup.getMenu().findItem(R.id.menuFriendshipWidthdraw).setVisible(true);

                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // The auth key is read at click time from default shared preferences under
                        // "AUTH_KEY"; if it was never stored it is null and goes into the header
                        // as null.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String authKey = preferences.getString("AUTH_KEY", null);

                        // Each branch checks both the status and the item id, so a click is acted
                        // on only if it still fits the current state.
                        if ( friendStatus == -1 && item.getItemId() == R.id.menuFriendshipApply ) {

                            Toast.makeText(getApplicationContext(), "Request friend", Toast.LENGTH_SHORT).show();

                            HashMap<String, String> params = new HashMap<>();
                            params.put("friend_id", ""+friendId);

                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("apikey", apiKey);
                            headers.put("authkey", authKey );

                            new CloudFetchFriendshipTask(PersonDetailsActivity.this, params, headers, "add").execute();

                        } else if ( friendStatus == 0 && item.getItemId() == R.id.menuFriendshipCancelRequest ) {

                            Toast.makeText(getApplicationContext(), "Cancel friend request", Toast.LENGTH_SHORT).show();

                            HashMap<String, String> params = new HashMap<>();
                            params.put("friend_id", ""+friendId);

                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("apikey", apiKey);
                            headers.put("authkey", authKey );

                            // Cancelling this user's own pending request uses the same "reject"
                            // endpoint as declining an incoming one; both end with status -1 in
                            // onPostExecute.
                            new CloudFetchFriendshipTask(PersonDetailsActivity.this, params, headers, "reject").execute();

                        } else if ( friendStatus == 0 && item.getItemId() == R.id.menuFriendshipAccepted ) {

                            Toast.makeText(getApplicationContext(), "Accept friend", Toast.LENGTH_SHORT).show();

                            HashMap<String, String> params = new HashMap<>();
                            params.put("friend_id", ""+friendId);

                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("apikey", apiKey);
                            headers.put("authkey", authKey );

                            new CloudFetchFriendshipTask(PersonDetailsActivity.this, params, headers, "accept").execute();

                        } else if ( friendStatus == 0 && item.getItemId() == R.id.menuFriendshipRejected ) {

                            Toast.makeText(getApplicationContext(), "Reject friend", Toast.LENGTH_SHORT).show();

                            HashMap<String, String> params = new HashMap<>();
                            params.put("friend_id", ""+friendId);

                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("apikey", apiKey);
                            headers.put("authkey", authKey );

                            new CloudFetchFriendshipTask(PersonDetailsActivity.this, params, headers, "reject").execute();

                        } else if ( friendStatus == 1 && item.getItemId() == R.id.menuFriendshipWidthdraw ) {

                            Toast.makeText(getApplicationContext(), "Unfriend", Toast.LENGTH_SHORT).show();

                            HashMap<String, String> params = new HashMap<>();
                            params.put("friend_id", ""+friendId);

                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("apikey", apiKey);
                            headers.put("authkey", authKey );

                            new CloudFetchFriendshipTask(PersonDetailsActivity.this, params, headers, "withdraw").execute();

                        }

                        // Returns true for every item, so the click counts as handled even when no
                        // branch matched.
                        return true;
                    }
                });

                popup.show();//showing popup menu


            }
        });
        tvMessageButton = (TextView)PersonDetailsActivity.this.findViewById(R.id.tvMessageButton);
        tvMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Thread id 0 is paired with the friend's user id; the Chat object goes to
                // ChatMessageActivity as the "chat" extra, so it must be a Parcelable or
                // Serializable type.
                Chat chat = new Chat();
                chat.setThreadId(0);
                chat.setUserId(friendId);

                Intent intent = new Intent(v.getContext(), ChatMessageActivity.class);
                intent.putExtra("server_url", serverUrl);
                intent.putExtra("api_key", apiKey);
                intent.putExtra("chat", chat);
                startActivity(intent);

            }
        });

        if ( jsonPerson != null ) {
            ImageView ivProfilePic = (ImageView) PersonDetailsActivity.this.findViewById(R.id.ivProfilePicture);
            TextView tvName = (TextView) PersonDetailsActivity.this.findViewById(R.id.tvName);
            TextView tvEmail = (TextView) PersonDetailsActivity.this.findViewById(R.id.tvEmail);

            try {

                // Each field is optional, and if one read throws, the fields after it are left
                // unset because they share one try block.
                if ( jsonPerson.has("picture_url")) {
                    Picasso.get().load(jsonPerson.getString("picture_url")).fit().into(ivProfilePic);
                }

                if ( jsonPerson.has("display_name")) {
                    tvName.setText(jsonPerson.getString("display_name"));
                }

                if ( jsonPerson.has("user_email")) {
                    tvEmail.setText(jsonPerson.getString("user_email"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        tvGallery = (TextView) PersonDetailsActivity.this.findViewById(R.id.tvGallery);

        LinearLayout llGallery = (LinearLayout)PersonDetailsActivity.this.findViewById(R.id.llGallery);
        llGallery.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                Intent intent = new Intent(PersonDetailsActivity.this, GalleryActivity.class);
                intent.putExtra("server_url", serverUrl);
                // strGallery is null if the feed task has not finished or had no "gallery" key, so
                // GalleryActivity may receive a null "json_gallery".
                if ( jsonPerson != null ) {
                    intent.putExtra("json_user", jsonPerson.toString());
                }
                intent.putExtra("api_key", apiKey);
                intent.putExtra("json_gallery", strGallery);
                startActivity(intent);
            }
        });

        tvFriends = (TextView)PersonDetailsActivity.this.findViewById(R.id.tvFriends);

        LinearLayout llFriends = (LinearLayout)PersonDetailsActivity.this.findViewById(R.id.llFriends);
        llFriends.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                Intent intent = new Intent(PersonDetailsActivity.this, FriendListActivity.class);
                intent.putExtra("server_url", serverUrl);
                intent.putExtra("api_key", apiKey);
                if ( jsonPerson!= null ) {
                    try {
                        // The "id" extra is added only if the person JSON holds an int "id";
                        // otherwise FriendListActivity starts without it.
                        intent.putExtra("id", jsonPerson.getInt("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                startActivity(intent);
            }
        });

        LinearLayout llProfileDetails = (LinearLayout)PersonDetailsActivity.this.findViewById(R.id.llProfileDetails);
        llProfileDetails.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                Intent intent = new Intent(PersonDetailsActivity.this, FriendInfoActivity.class);
                intent.putExtra("server_url", serverUrl);
                intent.putExtra("api_key", apiKey);
                if ( jsonPerson!= null ) {
                    intent.putExtra("json_person", jsonPerson.toString());
                }

                startActivity(intent);
            }
        });


        // Vertical and not reversed, so posts appear top to bottom in the order the server returns
        // them.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(
                getApplicationContext(),
                RecyclerView.VERTICAL,
                false);
        recyclerView = (RecyclerView) PersonDetailsActivity.this.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);

        // Without a network the feed is never requested, so friendStatus stays -1 and the
        // friendship button keeps its layout text; a click then offers only the friend request.
        if ( isConnected(getApplicationContext()) ) {


            HashMap<String, String> params = new HashMap<>();


            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String authKey = preferences.getString("AUTH_KEY", null);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("apikey", apiKey);
            headers.put("authkey", authKey );

            // The root view only supplies a Context for the progress dialog; the GET sends no
            // parameters, only the API and auth key headers.
            new CloudFetchFriendFeedTask(recyclerView.getRootView(), params, headers, friendId).execute();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate ends the activity and returns to the previous screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * True only when there is an active network and it reports connected; with no active network
     * getActiveNetworkInfo() returns null and this gives false.
     */
    public boolean isConnected(Context context){
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if(info!=null && info.isConnected()){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * POSTs one friendship action for friend_id to "friends/" plus the action name, where the
     * action is "add", "accept", "reject" or "withdraw", and on success updates friendStatus and
     * the button label.
     */
    private class CloudFetchFriendshipTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pDialog;
        /**
         * Built from serverUrl when the task is constructed; the action is appended later in
         * doInBackground.
         */
        private String url = serverUrl + "friends/";

        private JSONObject jsonMain = null;
        private String action = "";
        private Context context = null;

        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;


        CloudFetchFriendshipTask(Context context, HashMap<String, String> params, HashMap<String, String> headers, String action){

            this.context = context;
            this.params = params;
            this.headers = headers;
            this.action = action;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the screen is blocked until onPostExecute dismisses it, or the
            // screen is destroyed.
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(PersonDetailsActivity.this, this, pDialog);



        }

        @Override
        protected Void doInBackground(Void... params) {

            // Example: with action "accept" the request goes to serverUrl followed by
            // "friends/accept".
            url = url + action;

            // Making a request to url and getting response
            String jsonStr = jsonParser.makeServiceCall(url, "POST", this.params, this.headers);

            // A null response leaves jsonMain null, and onPostExecute treats that as no data.
            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);

                } catch (final JSONException e) {
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // A status other than 200 logs the server's "code" and "message" if the body had
                // them, else the HTTP status, and returns without changing the friendship state.
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK ) {

                    if ( jsonMain != null && jsonMain.has("code")) {

                        System.out.println(jsonMain.getString("code") + ": " + jsonMain.optString("message"));
                    } else if ( jsonParser != null ) {

                        System.out.println("Error: "+jsonParser.getResponseCode());
                    }
                    // Dismiss the progress dialog

                    if (pDialog.isShowing())
                        pDialog.dismiss();

                    return;
                }

                // A 200 reply whose body was missing or not valid JSON is treated as a failure, so
                // the state is again left unchanged.
                if (jsonMain == null) {

                    System.out.println("Error: No data receive..");
                    // Dismiss the progress dialog
                    if (pDialog.isShowing())
                        pDialog.dismiss();

                    return;
                }

                System.out.println("Successful..");

                // "add" moves to pending (0), sent by this side.
                if ( "add".equalsIgnoreCase(action) ) {
                    // friendRequest is cleared because the pending request was sent by this user,
                    // so the next menu offers cancel rather than accept or reject.
                    friendStatus = 0;
                    friendRequest = false;
                    tvFriendshipButton.setText(getResources().getText(R.string.friendship_waiting_acceptance));
                } else if ( "accept".equalsIgnoreCase(action) ) {
                    // friendRequest is left as it was; with status 1 the menu ignores it.
                    friendStatus = 1;
                    tvFriendshipButton.setText(getResources().getText(R.string.friendship_status_active));
                } else if ( "reject".equalsIgnoreCase(action) ) {
                    // Reached both when this user cancels their own request and when they decline
                    // an incoming one; either way there is no friendship left.
                    friendStatus = -1;
                    tvFriendshipButton.setText(getResources().getText(R.string.friendship_status_inactive));
                } else if ( "withdraw".equalsIgnoreCase(action) ) {
                    friendStatus = -1;
                    tvFriendshipButton.setText(getResources().getText(R.string.friendship_status_inactive));
                }

                // Dismiss the progress dialog
                if (pDialog.isShowing())
                    pDialog.dismiss();


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * GETs "users/{id}/profilefeeds" for the shown person and applies the reply: friendship state
     * and button label, friend count, gallery, and the list of posts.
     */
    private class CloudFetchFriendFeedTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pDialog;
        private String url = serverUrl + "users/";

        private JSONObject jsonMain = null;

        private int userId = 0;
        private View view = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudFetchFriendFeedTask(View v, HashMap<String, String> params, HashMap<String, String> headers, int userId){

            this.view = v;
            this.params = params;
            this.headers = headers;
            this.userId = userId;

        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            pDialog = new ProgressDialog(view.getContext());
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(PersonDetailsActivity.this, this, pDialog);



        }

        @Override
        protected Void doInBackground(Void... params) {

            // Example: userId 42 gives serverUrl followed by "users/42/profilefeeds".
            url = url + userId + "/profilefeeds";

            // Making a request to url and getting response
            String jsonStr = jsonParser.makeServiceCall(url, "GET", this.params, this.headers);

            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);

                } catch (final JSONException e) {
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            JSONArray posts = null;
            // If the request failed or the body was not valid JSON, nothing on screen changes and
            // only the dialog is dismissed.
            if ( jsonMain != null ) {
                try {

                    // Both fields are reset before reading, so a reply without these keys means no
                    // friendship and no incoming request.
                    friendStatus = -1;
                    if ( jsonMain.has("friend_status")) {
                        friendStatus = jsonMain.getInt("friend_status");
                    }

                    friendRequest = false;
                    if ( jsonMain.has("friend_request")) {
                        friendRequest = jsonMain.getBoolean("friend_request");
                    }

                    System.out.println("friendId: " + friendId+", friendStatus: " + friendStatus);

                    // A status above 1 matches no branch and leaves the label unchanged, though
                    // friendStatus still holds the new value.
                    if ( friendStatus < 0 ) {
                        tvFriendshipButton.setText(getResources().getText(R.string.friendship_status_inactive));
                    } else if ( friendStatus == 0 && friendRequest ) {
                        tvFriendshipButton.setText(getResources().getText(R.string.friendship_received));
                    } else if ( friendStatus == 0 && !friendRequest ) {
                        tvFriendshipButton.setText(getResources().getText(R.string.friendship_waiting_acceptance));
                    } else if ( friendStatus == 1 ) {
                        tvFriendshipButton.setText(getResources().getText(R.string.friendship_status_active));
                    }


                    // "feeds" is required: if it is missing the catch below returns early, after
                    // the status and label are already set but before the counts, gallery and
                    // posts are read.
                    posts = jsonMain.getJSONArray("feeds");

                } catch (final JSONException e) {

                    e.printStackTrace();

                    // Dismiss the progress dialog
                    if (pDialog.isShowing())
                        pDialog.dismiss();

                    return;
                }

                // Shows the friend label followed by the count in parentheses, e.g. a total of 12
                // is shown with " (12)" after the label.
                if ( jsonMain.has("total_friends")) {
                    try {
                        tvFriends.setText( getResources().getString(R.string.friend) +" ("+jsonMain.getInt("total_friends") +")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                if ( jsonMain.has("friend_status")) {
                    try {
                        jsonMain.getInt("friend_status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The gallery array is kept as text for GalleryActivity and its length is shown
                // next to the image label.
                if ( jsonMain.has("gallery")) {
                    try {
                        strGallery = jsonMain.getJSONArray("gallery").toString();

                        tvGallery.setText( getResources().getString(R.string.image) +" ("+ jsonMain.getJSONArray("gallery").length() +")" );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                ArrayList<Post> Posts = new ArrayList<>();

                try {
                    // Every key read here except "shared_by" is required; the first post missing
                    // one ends the loop, and the posts parsed before it are still shown.
                    for ( int i = 0; i < posts.length(); i++ ) {

                        JSONObject jsonPost = posts.getJSONObject(i);

                        Post post = new Post();
                        post.setId(jsonPost.getInt("id"));

                        post.setUserId(jsonPost.getJSONObject("user").getInt("id"));
                        post.setUserName(jsonPost.getJSONObject("user").getString("name"));
                        post.setUserNicename(jsonPost.getJSONObject("user").getString("nicename"));
                        post.setUserPictureUrl(jsonPost.getJSONObject("user").getString("picture_url"));

                        post.setType(jsonPost.getString("type"));
                        post.setContentHtml(jsonPost.getString("content_html"));
                        post.setContentText(jsonPost.getString("content"));

                        JSONArray jsonPostPictures = jsonPost.getJSONArray("pictures");
                        // Only the first picture of a post is kept; a post with an empty
                        // "pictures" array gets no content picture.
                        if ( jsonPostPictures.length() > 0 ) {
                            post.setContentPicture(jsonPostPictures.getString(0));
                        }
                        post.setDateCreated(jsonPost.getString("date_created"));
                        post.setTotalLikes(jsonPost.getInt("total_likes"));
                        post.setLikeStatus(jsonPost.getBoolean("like_status"));
                        post.setTotalComments(jsonPost.getInt("total_comments"));

                        // A shared post carries the sharer's nicename, and only when "shared_by"
                        // has that key.
                        if ( jsonPost.has("shared_by") ) {
                            if ( jsonPost.getJSONObject("shared_by").has("nicename") ) {
                                post.setSharedBy(jsonPost.getJSONObject("shared_by").getString("nicename"));
                            }
                        }

                        Posts.add(post);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // With no parsed posts no adapter is set, so the list stays empty.
                if (  Posts.size() > 0 ) {
                    System.out.println("Prepare post adapter");

                    feedAdapter = new FeedViewAdapter(PersonDetailsActivity.this, Posts, serverUrl, apiKey, false);
                    recyclerView.removeAllViews();
                    recyclerView.setAdapter(feedAdapter);
                }
            }

            // Dismiss the progress dialog
            if ( pDialog.isShowing() ) {
                pDialog.dismiss();
            }

        }

    }

}
