/*
 * Shows one feed entry in full and lets the user like it, comment on it, share it and read its
 * comments. The entry arrives as a Post in the launching Intent, along with the server base URL
 * and API key. onCreate binds the post to the views and wires click handlers. Each handler builds
 * form params and apikey/authkey headers, with the auth key taken from default SharedPreferences,
 * then runs one of the inner AsyncTask classes. Each task calls the server through the shared
 * jsonParser in doInBackground, then updates the like or comment views in onPostExecute. The
 * post's type picks the posts or activities endpoints, and reloadComment refreshes the comment
 * list at startup, on refresh and after a comment is sent.
 */
package my.gov.zalnelor.myALUMNI.feed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.friend.FriendListActivity;
import my.gov.zalnelor.myALUMNI.model.Post;
import my.gov.zalnelor.myALUMNI.post.PostCommentAdapter;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.zoom.ImageZoomRotateActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The like state lives in the feedId and likeStatus fields, and the like and comment counters live
 * only as text in tvLikeCount and tvCommentCount. The tasks parse that text back to integers and
 * rewrite it after each successful request.
 */
public class FeedDetailsActivity extends AppCompatActivity {
    /**
     * Endpoint paths such as "activities/favorites" are appended to this value with no separator,
     * so the trailing slash must come from the server_url extra itself.
     */
    private String serverUrl = "";
    /**
     * Sent as the apikey header on every request this activity makes, and passed on to the
     * activities it starts.
     */
    private String apiKey = "";

    /**
     * One parser instance serves every task. A task calls makeServiceCall on it in doInBackground
     * and reads getResponseCode from it in onPostExecute, so the status checked is whatever this
     * shared object holds at that moment.
     */
    JSONParser jsonParser = new JSONParser();

    /**
     * Filled by findViewById in onCreate. The async tasks later read and rewrite tvLikeCount,
     * tvCommentCount, ivLikes and etMessage from the UI thread in onPostExecute.
     */
    private LinearLayout layoutTopNote;
    private TextView tvTopName, tvTopNote;
    private CircleImageView ivAuthorPicture;
    private TextView tvAuthorName, tvTime, tvContentText;
    private ImageView ivContentPicture;
    private ImageView ivLikes;
    private TextView tvLikeCount;
    private ImageView ivShare;
    private TextView tvCommentCount;
    private ImageView ivSend;
    private EditText etMessage;
    private ImageView ivRefresh;

    /**
     * Gets a fresh PostCommentAdapter each time a comment fetch returns a non-empty list; nothing
     * else fills it.
     */
    ListView listView = null;

    /**
     * Read from the Intent in onCreate. Its type chooses the endpoints for commenting, sharing and
     * loading comments, and its id seeds feedId.
     */
    Post post = null;


    /**
     * Its spinner is turned off either by the 4 second timer in onRefresh or by a comment fetch
     * that returns at least one item.
     */
    SwipeRefreshLayout swipeContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_details);

        // Shows the Up arrow in the action bar; a tap on it arrives in onOptionsItemSelected as
        // android.R.id.home and finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity);

        // get data from activity
        Intent intent = getIntent();
        // The extras are read without defaults. post is cast from the Serializable extra and then
        // dereferenced throughout onCreate, so the caller has to supply it.
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");
        post = (Post) intent.getSerializableExtra("post");

        layoutTopNote = findViewById(R.id.layoutTopNote);
        tvTopName = findViewById(R.id.tvTopName);
        tvTopNote = findViewById(R.id.tvTopNote);
        ivAuthorPicture = findViewById(R.id.ivAuthor);
        tvAuthorName = findViewById(R.id.tvAuthorName);
        tvTime = findViewById(R.id.tvTime);
        tvContentText =  findViewById(R.id.tvAuthorPost);
        ivContentPicture = findViewById(R.id.ivAuthorPost);
        ivLikes = findViewById(R.id.ivLike);
        tvLikeCount = findViewById(R.id.tvLikeCount);
        ivShare =  findViewById(R.id.ivShare);
        tvCommentCount =  findViewById(R.id.tvCommentCount);
        ivSend =  findViewById(R.id.ivSend);
        etMessage =  findViewById(R.id.etMessage);

        ivRefresh = findViewById(R.id.ivRefresh);
        listView =  findViewById(R.id.listView);

        // Both share types show a note above the post, naming the sharer followed by the
        // lowercased "shared" string; every other type leaves the note as the layout defines it.
        if( "activity_share".equalsIgnoreCase(post.getType()) || "post_share".equalsIgnoreCase(post.getType()) ){
            layoutTopNote.setVisibility(View.VISIBLE);
            tvTopName.setText(post.getSharedBy());
            tvTopNote.setText(getResources().getString(R.string.shared).toLowerCase());
        }

        // The server timestamp is parsed in 24-hour yyyy-MM-dd HH:mm:ss form and shown as day,
        // short month name, year and 12-hour time with a marker, so a time part of 14:05:00
        // displays as 02:05 PM. Month and marker text follow the device locale. If parsing fails,
        // display stays empty and tvTime shows nothing.
        SimpleDateFormat untuk_baca = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat untuk_display = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
        String display = "";
        try {
            Date date = untuk_baca.parse(post.getDateCreated());
            display = untuk_display.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        tvTime.setText(display);
        tvAuthorName.setText(post.getUserNicename());
        // Picasso loads into the view asynchronously, so this catch only covers errors thrown
        // while the request is built. fit() scales the picture to the view's measured size.
        if (post.getUserPictureUrl() != null) {
            try {
                String imageUrl = post.getUserPictureUrl();
                Picasso.get()
                        .load(imageUrl)
                        .fit()
                        .into(ivAuthorPicture);
            } catch (Exception e) {
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }
        }

        // The content is rendered as HTML, so markup such as <br/> becomes a line break. The
        // two-argument fromHtml exists only from API 24, and older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvContentText.setText(Html.fromHtml(post.getContentText(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvContentText.setText(Html.fromHtml(post.getContentText()));
        }

        // Resizing to the screen size with centerInside keeps the aspect ratio and bounds the
        // decoded bitmap to the display. The view is made visible as soon as the load is queued,
        // and it is hidden when there is no picture or building the request throws.
        if (post.getContentPicture() != null) {
            try {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int displayWidth = displayMetrics.widthPixels;
                int displayHeight = displayMetrics.heightPixels;

                String imageUrl = post.getContentPicture();

                Picasso.get()
                        .load(imageUrl)
                        .resize(displayWidth, displayHeight)
                        .centerInside()
                        .into(ivContentPicture);

                ivContentPicture.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ivContentPicture.setVisibility(View.GONE);
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }
        } else {
            ivContentPicture.setVisibility(View.GONE);
        }

        // The listener is attached even when there is no picture, but the view is GONE in that
        // case and cannot be tapped. A tap opens the zoom screen with the picture URL, and any
        // failure to start it shows as a short toast.
        ivContentPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contentPicture = post.getContentPicture();

                try{
                    Intent intent = new Intent(v.getContext(), ImageZoomRotateActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("image_url", contentPicture);
                    startActivity(intent);

                } catch (Throwable e) {
                    Toast.makeText(v.getContext(), "Error: "+e.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });


        // These are copied out of post because the like handler flips likeStatus after each
        // successful request while post itself never changes.
        feedId = post.getId();
        likeStatus = post.getLikeStatus();

        if( post.getLikeStatus() ){
            ivLikes.setImageResource(R.drawable.icon_post_like_active);
        }else{
            ivLikes.setImageResource(R.drawable.icon_post_like_default);
        }

        // The counts are written as plain integer text, which the like and comment tasks later
        // parse back with Integer.parseInt.
        tvLikeCount.setText(""+post.getTotalLikes());
        tvCommentCount.setText(""+post.getTotalComments());

        // Sends status "0" (unlike) when the post is currently liked and "1" (like) otherwise.
        // likeStatus is flipped only in the task's onPostExecute after a successful reply; until
        // then, the task's non-cancelable progress dialog covers the screen.
        ivLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AsyncTask<Void, Void, Void> asyncLoad = null;
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("feed_id", ""+feedId );

                if( likeStatus ) {
                    params.put("status", "0" );
                }else{
                    params.put("status", "1" );
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(v.getContext().getApplicationContext());
                // Null when no AUTH_KEY has been stored; the same lookup is repeated in each
                // handler and in reloadComment, so a key saved later is picked up on the next
                // request.
                String authKey =  preferences.getString("AUTH_KEY", null);

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("apikey", apiKey);
                headers.put("authkey", authKey);

                asyncLoad = new CloudUpdateLikesTask(v, params, headers);
                asyncLoad.execute();
            }
        });

        // Tapping the count and tapping the label beside it do the same thing: both open the list
        // of users who liked this entry, keyed by feedId.
        tvLikeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedDetailsActivity.this, FeedFavoriteListActivity.class);
                intent.putExtra("server_url", serverUrl);
                intent.putExtra("api_key", apiKey);
                intent.putExtra("id", feedId);

                startActivity(intent);
            }
        });

        TextView tvLikeLabel = findViewById(R.id.tvLikeLabel);
        tvLikeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedDetailsActivity.this, FeedFavoriteListActivity.class);
                intent.putExtra("server_url", serverUrl);
                intent.putExtra("api_key", apiKey);
                intent.putExtra("id", feedId);

                startActivity(intent);
            }
        });

        // Sends the comment text exactly as typed, including empty text. parent_id "0" makes it a
        // top-level comment. Entries of type post_share go to the posts comment endpoint, and
        // every other type goes to the activities one.
        ivSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AsyncTask<Void, Void, Void> asyncLoad = null;
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("feed_id", ""+feedId);
                params.put("content", etMessage.getText().toString());
                params.put("parent_id", "0"); //new comment

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(v.getContext().getApplicationContext());
                String authKey =  preferences.getString("AUTH_KEY", null);

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("apikey", apiKey);
                headers.put("authkey", authKey);

                if( "post_share".equalsIgnoreCase( post.getType() ) ) {
                    asyncLoad = new CloudPostCommentTask(FeedDetailsActivity.this, params, headers);
                }else{
                    asyncLoad = new CloudActivityCommentTask(FeedDetailsActivity.this, params, headers);
                }

                asyncLoad.execute();
            }
        });


        // Builds a popup from menu_share_member on each tap. The user's name and id are read when
        // an item is chosen, not when the menu opens.
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(FeedDetailsActivity.this, ivShare);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.menu_share_member, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        AsyncTask<Void, Void, Void> asyncLoad = null;

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String authKey =  preferences.getString("AUTH_KEY", null);

                        // The stored user JSON supplies the name and id. A missing key keeps the
                        // default "" or 0, and malformed JSON is logged and also leaves both
                        // defaults.
                        String json = preferences.getString("AUTH_JSON_USER", null);
                        int userId = 0;
                        String nicename = "";
                        try {
                            if( json != null ) {
                                JSONObject json_obj = new JSONObject(json);

                                if( json_obj.has("name") )
                                    nicename = json_obj.getString("name");

                                if( json_obj.has("id") )
                                    userId = json_obj.getInt("id");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // menuShareFriends posts a share with empty params to the endpoint that
                        // matches the post type. menuShareIndividual builds a message such as
                        // "<name> share:<br/>" plus the share URL and hands it to
                        // FriendListActivity with action 2 and the current user's id.
                        switch (item.getItemId()) {
                            case R.id.menuShareFriends:
                                HashMap<String, String> params = new HashMap<String, String>();

                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("apikey", apiKey);
                                headers.put("authkey", authKey);

                                if( "post_share".equalsIgnoreCase( post.getType() ) ) {
                                    asyncLoad = new CloudPostShareTask(FeedDetailsActivity.this, params, headers, post.getId());
                                }else {
                                    asyncLoad = new CloudActivityShareTask(FeedDetailsActivity.this, params, headers, post.getId());
                                }
                                asyncLoad.execute();
                                break;
                            case R.id.menuShareIndividual:
                                String content = nicename+" "+getResources().getString(R.string.share).toLowerCase()+":<br/>\n"+post.getShareUrl();

                                Intent intent = new Intent(FeedDetailsActivity.this, FriendListActivity.class);
                                intent.putExtra("server_url", serverUrl);
                                intent.putExtra("api_key", apiKey);
                                intent.putExtra("action", 2);
                                intent.putExtra("id", userId);
                                intent.putExtra("content", content);

                                startActivity(intent);

                                break;
                        }

                        // Returning true marks every item as handled, including ids that match
                        // neither case.
                        return true;
                    }
                });

                popup.show(); //showing popup menu
            }
        });

        // A manual refresh; like the swipe, it does nothing when there is no network connection.
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reloadComment();
            }
        });

        // A swipe reloads the comments, then clears the spinner after 4000 ms whether or not the
        // fetch has finished. A fetch that returns items may clear it sooner.
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadComment();

                // stop the refresh indicator after 4 seconds
                Handler handler = new Handler();
                final Runnable r = new Runnable() {
                    public void run() {
                        swipeContainer.setRefreshing(false);
                    }
                };

                handler.postDelayed(r, 4000);
            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // toggleSoftInput flips the keyboard's current visibility, so at startup it normally
        // brings the keyboard up for the message field.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        // The first comment load runs after all listeners are in place, so the list is filled as
        // soon as the reply arrives.
        reloadComment();
    }

    /**
     * These are declared below onCreate but are still instance fields. They hold 0 and false until
     * onCreate copies them from post, and likeStatus then tracks the server state after each
     * toggle.
     */
    private int feedId = 0;
    private boolean likeStatus = false;

    /**
     * Up navigation simply finishes this activity; every other item is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /**
     * getActiveNetworkInfo returns null when there is no default network, so the method reports
     * false both then and while a network is still connecting.
     */
    public boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * When offline it returns silently and leaves the current list in place. For post_share
     * entries the id goes into the URL path; for all other entries it travels only as the feed_id
     * parameter of a GET to activities/comments.
     */
    private void reloadComment() {
        AsyncTask<Void, Void, Void> asyncLoad = null;

        boolean connected = isConnected(getApplicationContext());
        if (connected) {
            System.out.println("Fetching post from cloud");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("feed_id", ""+feedId);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String authKey =  preferences.getString("AUTH_KEY", null);

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("apikey", apiKey);
            headers.put("authkey", authKey);

            if( "post_share".equalsIgnoreCase( post.getType() ) ) {
                asyncLoad = new CloudFetchPostCommentTask(this, params, headers, feedId);
            }else {
                asyncLoad = new CloudFetchActivityCommentTask(this, params, headers);
            }
            asyncLoad.execute();

        }
    }

    /**
     * Posts feed_id and status to activities/favorites. Only an HTTP 200 reply whose body parses
     * as a JSON object updates the UI, by flipping likeStatus and the icon and stepping the
     * displayed count. Any other outcome only logs and dismisses the dialog.
     */
    private class CloudUpdateLikesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Built in the field initialiser from the serverUrl held when the task is constructed.
         */
        private String url = serverUrl+"activities/favorites";
        private JSONObject jsonMain = null;
        private View view = null;

        private ProgressDialog pDialog;

        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudUpdateLikesTask(View view, HashMap<String, String> params, HashMap<String, String> headers) {
            this.view = view;
            this.params = params;
            this.headers = headers;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The clicked view belongs to this activity, so its context is valid for the dialog. A
            // non-cancelable dialog blocks further taps until onPostExecute dismisses it.
            pDialog = new ProgressDialog(view.getContext());
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs on a worker thread. A null body, or one that is not a JSON object, leaves
            // jsonMain null, which onPostExecute treats as "no data" even on HTTP 200.
            String json = jsonParser.makeServiceCall(url, "POST", params, headers);

            if (json != null) {
                try {
                    jsonMain = new JSONObject(json);
                } catch (JSONException e) {
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if( jsonParser.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                    if (jsonMain != null) {
                        System.out.println("Successful.."+tvLikeCount.getText()+"|"+likeStatus);

                        // The displayed text is the only copy of the count. With "5" shown and the
                        // post liked, a success shows "4" and the default icon; with "5" shown and
                        // not liked, it shows "6" and the active icon.
                        int likeCount = Integer.parseInt( tvLikeCount.getText().toString() );
                        if( likeStatus ){
                            // The lower bound keeps an unlike from ever displaying a negative
                            // count; likeStatus and the icon still flip when the count is already
                            // 0.
                            if( likeCount > 0 ) {
                                likeCount--;
                                tvLikeCount.setText("" + likeCount);
                            }

                            likeStatus = false;
                            ivLikes.setImageResource( R.drawable.icon_post_like_default);
                        }else{
                            likeCount++;
                            tvLikeCount.setText(""+likeCount);

                            likeStatus = true; //toogle
                            ivLikes.setImageResource(R.drawable.icon_post_like_active);
                        }


                        if( pDialog.isShowing() ){
                            pDialog.dismiss();
                        }
                    } else {
                        System.out.println("Error: " + "No data receive..");
                        if( pDialog.isShowing() ){
                            pDialog.dismiss();
                        }
                    }
                } else {
                    // On a non-200 status, the server's code and message are logged when the body
                    // is JSON with a code field; otherwise only the status number is logged.
                    if( jsonMain != null  && jsonMain.has("code")) {
                        System.out.println( jsonMain.getString("code")+": " + jsonMain.getString("message"));
                    }else if( jsonParser != null ){
                        System.out.println( "Error: "+jsonParser.getResponseCode());
                    }

                    if( pDialog.isShowing() ){
                        pDialog.dismiss();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Posts feed_id, content and parent_id to posts/comments; it is used only for entries of type
     * post_share. On success it bumps the displayed comment count by one, resets the input, hides
     * the keyboard and reloads the list so the new comment appears.
     */
    private class CloudPostCommentTask extends AsyncTask<Void, Void, Void> {

        private String url = serverUrl+"posts/comments";
        private JSONObject jsonMain = null;
        private Context context;

        private ProgressDialog pDialog;

        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudPostCommentTask(Context context, HashMap<String, String> params, HashMap<String, String> headers) {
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

            // Same parsing rule as the like task: a body that is not a JSON object leaves jsonMain
            // null.
            String json = jsonParser.makeServiceCall(url, "POST", params, headers);

            if (json != null) {
                try {
                    jsonMain = new JSONObject(json);
                } catch (JSONException e) {
                    Log.e("CloudPostCommentTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if( jsonParser.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                    if (jsonMain != null) {
                        System.out.println("Successful.."+tvCommentCount.getText());

                        // The counter is stepped locally from its displayed text, for example from
                        // "3" to "4", rather than read from the reply.
                        int commentCount = Integer.parseInt( tvCommentCount.getText().toString() );
                        commentCount++;

                        tvCommentCount.setText(""+commentCount);

                        if( pDialog.isShowing() ){
                            pDialog.dismiss();
                        }

                        // Clearing the text and the focus leaves the field empty for the next
                        // comment.
                        etMessage.getText().clear();
                        etMessage.clearFocus();

                        // The keyboard is hidden using the decor view's window token, which this
                        // window owns whichever view had focus.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                        // Runs after the dialog is dismissed. reloadComment opens its own progress
                        // dialog while the list is fetched again.
                        reloadComment();
                    } else {
                        System.out.println("Error: " + "No data receive..");
                        if( pDialog.isShowing() ){
                            pDialog.dismiss();
                        }
                    }
                } else {
                    if( jsonMain != null  && jsonMain.has("code")) {
                        System.out.println( jsonMain.getString("code")+": " + jsonMain.getString("message"));
                    }else if( jsonParser != null ){
                        System.out.println( "Error: "+jsonParser.getResponseCode());
                    }

                    if( pDialog.isShowing() ){
                        pDialog.dismiss();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Shares a post_share entry by posting empty params to posts/{id}/share. On success it only
     * logs and dismisses the dialog, and nothing on screen changes.
     */
    private class CloudPostShareTask extends AsyncTask<Void, Void, Void> {

        private String url = serverUrl+"posts/";
        private JSONObject jsonMain = null;
        private Context context;

        private ProgressDialog pDialog;

        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        int postId = 0;

        CloudPostShareTask(Context context, HashMap<String, String> params, HashMap<String, String> headers, int postId) {
            this.context = context;
            this.params = params;
            this.headers = headers;
            this.postId = postId;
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

            // The id is appended here rather than in the field initialiser because field
            // initialisers run before the constructor sets postId, when it is still 0. An
            // AsyncTask instance executes only once, so the suffix is added once. For id 42 this
            // gives serverUrl + "posts/42/share".
            url += this.postId+"/share";
            String json = jsonParser.makeServiceCall(url, "POST", params, headers);

            if (json != null) {
                try {
                    jsonMain = new JSONObject(json);
                } catch (JSONException e) {
                    Log.e("CloudPostCommentTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if( jsonParser.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                    if (jsonMain != null) {
                        System.out.println("Successful..");

                        if( pDialog.isShowing() ){
                            pDialog.dismiss();
                        }
                    } else {
                        System.out.println("Error: " + "No data receive..");
                        if( pDialog.isShowing() ){
                            pDialog.dismiss();
                        }
                    }
                } else {
                    if( jsonMain != null  && jsonMain.has("code")) {
                        System.out.println( jsonMain.getString("code")+": " + jsonMain.getString("message"));
                    }else if( jsonParser != null ){
                        System.out.println( "Error: "+jsonParser.getResponseCode());
                    }

                    if( pDialog.isShowing() ){
                        pDialog.dismiss();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Used for every type other than post_share. It posts to activities/comments and handles the
     * reply the same way as the post comment task, except for the keyboard call after success.
     */
    private class CloudActivityCommentTask extends AsyncTask<Void, Void, Void> {

        private String url = serverUrl+"activities/comments";
        private JSONObject jsonMain = null;
        private Context context;

        private ProgressDialog pDialog;

        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudActivityCommentTask(Context context, HashMap<String, String> params, HashMap<String, String> headers) {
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

            String json = jsonParser.makeServiceCall(url, "POST", params, headers);

            if (json != null) {
                try {
                    jsonMain = new JSONObject(json);
                } catch (JSONException e) {
                    Log.e("CloudPostCommentTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if( jsonParser.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                    if (jsonMain != null) {
                        System.out.println("Successful.."+tvCommentCount.getText());

                        int commentCount = Integer.parseInt( tvCommentCount.getText().toString() );
                        commentCount++;

                        tvCommentCount.setText(""+commentCount);

                        if( pDialog.isShowing() ){
                            pDialog.dismiss();
                        }

                        etMessage.getText().clear();
                        etMessage.clearFocus();

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Unlike the post comment task, this toggles the keyboard rather than
                        // hiding it, so a keyboard that is showing at this point is closed and a
                        // hidden one is opened.
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                        reloadComment();
                    } else {
                        System.out.println("Error: " + "No data receive..");
                        if( pDialog.isShowing() ){
                            pDialog.dismiss();
                        }
                    }
                } else {
                    if( jsonMain != null  && jsonMain.has("code")) {
                        System.out.println( jsonMain.getString("code")+": " + jsonMain.getString("message"));
                    }else if( jsonParser != null ){
                        System.out.println( "Error: "+jsonParser.getResponseCode());
                    }

                    if( pDialog.isShowing() ){
                        pDialog.dismiss();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Shares an activity entry by posting empty params to activities/{id}/share; on success it
     * only logs and dismisses the dialog.
     */
    private class CloudActivityShareTask extends AsyncTask<Void, Void, Void> {

        private String url = serverUrl+"activities/";
        private JSONObject jsonMain = null;
        private Context context;

        private ProgressDialog pDialog;

        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        int activityId = 0;

        CloudActivityShareTask(Context context, HashMap<String, String> params, HashMap<String, String> headers, int activityId) {
            this.context = context;
            this.params = params;
            this.headers = headers;
            this.activityId = activityId;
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

            // Built the same way as in the post share task; for id 7 the request goes to serverUrl
            // + "activities/7/share".
            url += this.activityId+"/share";
            String json = jsonParser.makeServiceCall(url, "POST", params, headers);

            if (json != null) {
                try {
                    jsonMain = new JSONObject(json);
                } catch (JSONException e) {
                    Log.e("CloudPostCommentTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if( jsonParser.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                    if (jsonMain != null) {
                        System.out.println("Successful..");

                        if( pDialog.isShowing() ){
                            pDialog.dismiss();
                        }
                    } else {
                        System.out.println("Error: " + "No data receive..");
                        if( pDialog.isShowing() ){
                            pDialog.dismiss();
                        }
                    }
                } else {
                    if( jsonMain != null  && jsonMain.has("code")) {
                        System.out.println( jsonMain.getString("code")+": " + jsonMain.getString("message"));
                    }else if( jsonParser != null ){
                        System.out.println( "Error: "+jsonParser.getResponseCode());
                    }

                    if( pDialog.isShowing() ){
                        pDialog.dismiss();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Loads comments for non-post_share entries with a GET to activities/comments, where feed_id
     * comes from params. It expects a JSON array, builds one Post per element from its id,
     * content, date_created and nested user object, and replaces the list adapter with them.
     */
    private class CloudFetchActivityCommentTask extends AsyncTask<Void, Void, Void> {

        private String url = serverUrl;
        private JSONArray jsonArrayMain = null;
        private Context context;

        private ProgressDialog pDialog;

        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        int feedId = 0;

        CloudFetchActivityCommentTask(Context context, HashMap<String, String> params, HashMap<String, String> headers) {
            this.context = context;
            this.params = params;
            this.headers = headers;

            this.feedId = 0;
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
            // Appended here, once per task, because an AsyncTask instance runs doInBackground only
            // once.
            url += "activities/comments";
            String json = jsonParser.makeServiceCall(url, "GET", params, headers);

            if (json != null) {
                try {
                    // A reply that is not a JSON array, such as an error object, leaves
                    // jsonArrayMain null, and the list is not touched.
                    jsonArrayMain = new JSONArray(json);

                } catch (JSONException e) {
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // This short toast appears on every completion, including when the fetch failed or
            // returned nothing.
            Toast.makeText(getApplicationContext(),
                    "Terdapat data baru..", Toast.LENGTH_SHORT).show();

            if( jsonArrayMain != null ) {
                ArrayList<Post> list = new ArrayList<Post>();

                // A JSONException on any element, for example one with no user object or no
                // picture_url, ends the loop. The elements parsed before it are still shown.
                try {
                    for (int i = 0; i < jsonArrayMain.length(); i++) {
                        JSONObject obj = jsonArrayMain.getJSONObject(i);
                        Post post = new Post();
                        post.setId(obj.getInt("id"));
                        post.setUserId(obj.getJSONObject("user").getInt("id"));
                        post.setUserNicename(obj.getJSONObject("user").getString("nicename"));
                        post.setUserPictureUrl(obj.getJSONObject("user").getString("picture_url"));
                        post.setContentText(obj.getString("content"));
                        post.setDateCreated(obj.getString("date_created"));

                        list.add(post);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only a non-empty list replaces the adapter, so an empty reply leaves the
                // previously shown comments on screen, and the spinner is left for the 4 second
                // timer to clear.
                if (list.size() > 0) {

                    System.out.println("Prepare post adapter: " + list.size());

                    PostCommentAdapter adapter = new PostCommentAdapter(getApplicationContext(), list);
                    listView.setAdapter(adapter);

                    swipeContainer.setRefreshing(false);
                }
            }

            if( pDialog.isShowing() ){
                pDialog.dismiss();
            }

        }

    }

    /**
     * Loads comments for post_share entries. feedId goes into the URL path, and params still carry
     * feed_id. It parses the reply and fills the list exactly as the activity comment fetch does.
     */
    private class CloudFetchPostCommentTask extends AsyncTask<Void, Void, Void> {

        private String url = serverUrl;
        private JSONArray jsonArrayMain = null;
        private Context context;

        private ProgressDialog pDialog;

        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        int feedId = 0;

        CloudFetchPostCommentTask(Context context, HashMap<String, String> params, HashMap<String, String> headers, int feedId) {
            this.context = context;
            this.params = params;
            this.headers = headers;

            this.feedId = feedId;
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
            // For feedId 42 the request goes to serverUrl + "posts/42/comments".
            url += "posts/"+feedId+"/comments";
            String json = jsonParser.makeServiceCall(url, "GET", params, headers);

            if (json != null) {
                try {
                    jsonArrayMain = new JSONArray(json);

                } catch (JSONException e) {
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Toast.makeText(getApplicationContext(),
                    "Terdapat data baru..", Toast.LENGTH_SHORT).show();

            if( jsonArrayMain != null ) {
                ArrayList<Post> list = new ArrayList<Post>();

                try {
                    for (int i = 0; i < jsonArrayMain.length(); i++) {
                        JSONObject obj = jsonArrayMain.getJSONObject(i);
                        Post post = new Post();
                        post.setId(obj.getInt("id"));
                        post.setUserId(obj.getJSONObject("user").getInt("id"));
                        post.setUserNicename(obj.getJSONObject("user").getString("nicename"));
                        post.setUserPictureUrl(obj.getJSONObject("user").getString("picture_url"));
                        post.setContentText(obj.getString("content"));
                        post.setDateCreated(obj.getString("date_created"));

                        list.add(post);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // As in the activity fetch, an empty or failed reply keeps the old adapter, and
                // the dialog below is dismissed in every case.
                if (list.size() > 0) {

                    System.out.println("Prepare post adapter: " + list.size());

                    PostCommentAdapter adapter = new PostCommentAdapter(getApplicationContext(), list);
                    listView.setAdapter(adapter);

                    swipeContainer.setRefreshing(false);
                }
            }

            if( pDialog.isShowing() ){
                pDialog.dismiss();
            }

        }

    }

}
