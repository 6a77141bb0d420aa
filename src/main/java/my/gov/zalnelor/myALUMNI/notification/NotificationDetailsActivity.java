/*
 * Shows one feed item opened from a notification and lets the user like it, comment on it, share
 * it and read its comments, with every server call made in an AsyncTask subclass. onCreate reads
 * the base URL, API key, notification id and a serialized Post from the launching Intent, fills
 * the header views from that Post, wires the click listeners, marks the notification on the server
 * and starts the first comment fetch. Each task shows a modal progress dialog, makes its HTTP call
 * off the UI thread and updates views on completion; all but the notification-status task send
 * through the single activity-level JSONParser and read its response code afterward. The post type
 * picks the routes: "post_share" uses posts endpoints and any other type uses activities
 * endpoints, while likes always go to activities/favorites. The like state, the like count and the
 * comment count change on screen only after a response with status 200 and a parsable body.
 */
package my.gov.zalnelor.myALUMNI.notification;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.MenuInflater;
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
import java.util.HashMap;
import java.util.Locale;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.friend.FriendListActivity;
import my.gov.zalnelor.myALUMNI.model.Post;
import my.gov.zalnelor.myALUMNI.post.PostCommentAdapter;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDetailsActivity extends AppCompatActivity {
    /**
     * Base URL of the REST API, from the "server_url" extra; each endpoint path is appended
     * straight onto it, so it is expected to end where a path segment can follow.
     */
    private String serverUrl = "";
    /**
     * Sent as the "apikey" header on every request, next to the per-user "authkey" that is read
     * from default shared preferences each time a request is built.
     */
    private String apiKey = "";

    /**
     * Banner above the post, made visible only for the two share types, where it names who shared
     * the item.
     */
    private LinearLayout layoutTopNote;
    private TextView tvTopName;
    private TextView tvTopNote;
    private CircleImageView ivAuthorPicture;
    private TextView tvAuthorName;
    private TextView tvTime;
    private TextView tvContentText;
    private ImageView ivContentPicture;
    private ImageView ivLikes;
    private TextView tvLikeCount;
    private ImageView ivShare;
    private TextView tvCommentCount;
    private ImageView ivSend;
    private ImageView ivRefresh;
    private EditText etMessage;

    /**
     * Shared by every task except the notification-status one; each task reads getResponseCode()
     * from it after its call, so the code seen is the one from the most recent request made
     * through this instance.
     */
    JSONParser jsonParser = new JSONParser();
    ListView listView = null;                   // Reference to the main list view control.
    /**
     * Only ever told to stop its refresh indicator, and only after a comment fetch returns at
     * least one comment.
     */
    SwipeRefreshLayout swipeContainer;

    private String componentName = "";
    /**
     * The item being shown, deserialized from the "post" extra; onCreate dereferences it right
     * away, so the launching Intent must supply it.
     */
    private Post post = null;
    /**
     * Id of the shown item, copied from post in onCreate and sent as feed_id by the like, comment
     * and fetch requests.
     */
    private int feedId;
    /**
     * Id of the notification that opened this screen, from the "nid" extra (0 when absent); the
     * status task appends it to the notifications URL.
     */
    private int nId = 0;
    /**
     * Whether the user currently likes the item. It is seeded from post, decides the status sent
     * on the next like tap, and is flipped only when a like request returns status 200 with a
     * parsable body.
     */
    private boolean likeStatus = false;

    /**
     * Builds the screen from the Post extra and starts network work. Views must be bound before
     * the Post is rendered, and feedId must be set before the final reloadComment call because the
     * fetch sends it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.notification);

        // These extras are the only source of the server URL, key and notification id; a missing
        // string extra leaves its field null, and string concatenation then puts the text null at
        // the start of every URL built from it.
        Intent intent = getIntent();
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");
        nId = intent.getIntExtra("nid", 0);

        post = (Post) intent.getSerializableExtra("post");

        layoutTopNote = findViewById(R.id.layoutTopNote);
        tvTopName = findViewById(R.id.tvTopName);
        tvTopNote = findViewById(R.id.tvTopNote);
        ivAuthorPicture = findViewById(R.id.ivAuthor);
        tvAuthorName = findViewById(R.id.tvAuthorName);
        tvTime = findViewById(R.id.tvTime);
        tvContentText = findViewById(R.id.tvAuthorPost);
        ivContentPicture = findViewById(R.id.ivAuthorPost);
        ivLikes = findViewById(R.id.ivLike);
        tvLikeCount = findViewById(R.id.tvLikeCount);
        ivShare = findViewById(R.id.ivShare);
        tvCommentCount = findViewById(R.id.tvCommentCount);
        ivSend = findViewById(R.id.ivSend);
        etMessage = findViewById(R.id.etMessage);
        ivRefresh = findViewById(R.id.ivRefresh);
        listView = findViewById(R.id.listView);
        swipeContainer = findViewById(R.id.swipeContainer);

        // Both share types show the banner, but only "post_share" later changes which endpoints
        // are called.
        if ("activity_share".equalsIgnoreCase(post.getType()) || "post_share".equalsIgnoreCase(post.getType())) {
            layoutTopNote.setVisibility(View.VISIBLE);
            tvTopName.setText(post.getSharedBy());
            tvTopNote.setText(getResources().getString(R.string.shared).toLowerCase());
        }

        // Parses the server's 24-hour timestamp and rewrites it as day, abbreviated month, year
        // and 12-hour time with an AM/PM marker, month names and markers following the device
        // locale; for example 14:07 becomes 02:07 PM. If parsing fails, the time view shows an
        // empty string.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
        String dateFormatted = "";
        try {
            dateFormatted = outputFormat.format(inputFormat.parse(post.getDateCreated()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        tvTime.setText(dateFormatted);
        tvAuthorName.setText(post.getUserNicename());

        // Picasso loads asynchronously, so this catch only sees exceptions thrown while the
        // request is being set up; a download that fails later never reaches it.
        if (post.getUserPictureUrl() != null) {
            try {
                String imageUrl = post.getUserPictureUrl();
                Picasso.get().load(imageUrl).fit().into(ivAuthorPicture);
            } catch (Exception e) {
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }
        }

        // Html.fromHtml with a mode flag exists only from API 24 (N); older devices use the
        // one-argument form, which LEGACY mode matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvContentText.setText(Html.fromHtml(post.getContentText(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvContentText.setText(Html.fromHtml(post.getContentText()));
        }

        // The content picture is shown only when a URL is present and the request is set up
        // without throwing; otherwise the view is set to GONE so it takes no space.
        if (post.getContentPicture() != null) {
            try {
                String imageUrl = post.getContentPicture();
                Picasso.get().load(imageUrl).fit().into(ivContentPicture);
                ivContentPicture.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ivContentPicture.setVisibility(View.GONE);
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }
        } else {
            ivContentPicture.setVisibility(View.GONE);
        }

        // feedId and likeStatus are copied into fields so that the listeners and tasks use them
        // rather than the Post, and likeStatus can change as the user toggles while post keeps its
        // original value.
        feedId = post.getId();
        likeStatus = post.getLikeStatus();
        if (post.getLikeStatus()) {
            ivLikes.setImageResource(R.drawable.icon_post_like_active);
        } else {
            ivLikes.setImageResource(R.drawable.icon_post_like_default);
        }
        // Counts are written as bare integers because the like and comment tasks later read these
        // texts back with Integer.parseInt and adjust them by one.
        tvLikeCount.setText(""+post.getTotalLikes());
        tvCommentCount.setText(""+post.getTotalComments());

        // Sends the opposite of the current state: status "0" (unlike) when likeStatus is true,
        // "1" otherwise. likeStatus is not flipped here but in the task on success, so taps made
        // before a reply all send the same status.
        ivLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("feed_id", ""+feedId);

                if (likeStatus) {
                    params.put("status", "0");
                } else {
                    params.put("status", "1");
                }

                // The auth token is read at tap time, so a token stored after the screen opened is
                // used; if the key is absent, the header value is null.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext().getApplicationContext());
                String authToken = prefs.getString("AUTH_KEY", null);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("apikey", apiKey);
                headers.put("authkey", authToken);
                new CloudUpdateLikesTask(v, params, headers).execute();
            }
        });

        // Posts whatever the text field holds as a top-level comment (parent_id "0") on the shown
        // item; the field is cleared only after a successful reply.
        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("feed_id", ""+feedId);
                params.put("content", etMessage.getText().toString());
                params.put("parent_id", "0");

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext().getApplicationContext());
                String authToken = prefs.getString("AUTH_KEY", null);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("apikey", apiKey);
                headers.put("authkey", authToken);

                // Only "post_share" items go to the posts comment endpoint; every other type,
                // "activity_share" included, goes to the activities one.
                if ("post_share".equalsIgnoreCase(post.getType())) {
                    new CloudPostCommentTask(NotificationDetailsActivity.this, params, headers).execute();
                } else {
                    new CloudActivityCommentTask(NotificationDetailsActivity.this, params, headers).execute();
                }
            }
        });

        // Popup with two choices: share to friends through the server, or pass a link to
        // FriendListActivity so it can be sent to one person.
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(NotificationDetailsActivity.this, ivShare);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_share_member, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The signed-in user's name and id come from the cached user JSON. If that
                        // JSON is missing or lacks a key, the defaults of an empty name and id 0
                        // remain; if a parse error occurs partway, any value read before it is
                        // kept.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String authToken = prefs.getString("AUTH_KEY", null);
                        String json = prefs.getString("AUTH_JSON_USER", null);

                        String name = "";
                        int id = 0;
                        try {
                            if (json != null) {
                                JSONObject jObj = new JSONObject(json);
                                if (jObj.has("name")) name = jObj.getString("name");
                                if (jObj.has("id")) id = jObj.getInt("id");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        switch (item.getItemId()) {
                            // Friend sharing sends no body parameters; the item id goes in the
                            // path instead, posts/{id}/share or activities/{id}/share depending on
                            // type.
                            case R.id.menuShareFriends:
                                HashMap<String, String> params = new HashMap<String, String>();
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("apikey", apiKey);
                                headers.put("authkey", authToken);

                                if ("post_share".equalsIgnoreCase(post.getType())) {
                                    new CloudPostShareTask(NotificationDetailsActivity.this, params, headers, post.getId()).execute();
                                } else {
                                    new CloudActivityShareTask(NotificationDetailsActivity.this, params, headers, post.getId()).execute();
                                }
                                break;
                            case R.id.menuShareIndividual:
                                // The message is the user's name, the lower-cased localized share
                                // word, a colon, an HTML line break plus a newline, then the
                                // item's share URL. It is passed as "content", with action 2 and
                                // the user's own id, to FriendListActivity.
                                String message = name + " " + getResources().getString(R.string.share).toLowerCase() + ":<br/>\n" + post.getShareUrl();
                                Intent intent = new Intent(NotificationDetailsActivity.this, FriendListActivity.class);
                                intent.putExtra("server_url", serverUrl);
                                intent.putExtra("api_key", apiKey);
                                intent.putExtra("action", 2);
                                intent.putExtra("id", id);
                                intent.putExtra("content", message);
                                startActivity(intent);
                                break;
                        }
                        // Returns true for every item, so the click counts as handled even when
                        // its id matches neither case.
                        return true;
                    }
                });
                popup.show();
            }
        });

        // Manual refresh runs the same fetch that onCreate starts as its last step.
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadComment();
            }
        });

        // The notification is marked on the server only when a network is up; offline, nothing is
        // retried later, so it stays unmarked for this visit.
        if (isConnected(getApplicationContext())) {
            HashMap<String, String> params = new HashMap<String, String>();
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("apikey", apiKey);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            headers.put("authkey", prefs.getString("AUTH_KEY", null));
            new CloudUpdateNotificationStatusTask(this, params, headers, this.nId).execute();
        }

        // Runs right after the status task is started; reloadComment checks connectivity on its
        // own.
        reloadComment();
    }

    /**
     * The action-bar Up button finishes this activity and returns to whatever started it; other
     * items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when an active network exists and reports itself connected;
     * getActiveNetworkInfo returns null when there is no network, which maps to false. It does not
     * check whether the server can be reached.
     */
    public boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Refetches the comment list for feedId, choosing the posts or activities endpoint by type, as
     * the send button does; offline it returns silently and leaves the current list in place.
     */
    private void reloadComment() {
        if (isConnected(getApplicationContext())) {
            System.out.println("Fetching post from cloud");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("feed_id", ""+feedId);

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("apikey", apiKey);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            headers.put("authkey", prefs.getString("AUTH_KEY", null));
            if ("post_share".equalsIgnoreCase(post.getType())) {
                new CloudFetchPostCommentTask(this, params, headers, feedId).execute();
            } else {
                new CloudFetchActivityCommentTask(this, params, headers).execute();
            }
        }
    }

    // Updates the notification's status on the server.
    private class CloudUpdateNotificationStatusTask extends AsyncTask<Void, Void, Void> {
        /**
         * Non-cancelable dialog that blocks the screen from onPreExecute until onPostExecute
         * dismisses it on each of its exit paths.
         */
        private ProgressDialog pDialog;
        private String url = serverUrl+"notifications/";
        // Its own parser: the comment fetch started beside it in onCreate would otherwise
        // overwrite the response code this task reads.
        private JSONParser jsonParser = new JSONParser();
        private JSONObject jsonMain = null;
        private int nId = 0;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudUpdateNotificationStatusTask(Context c, HashMap<String, String> params, HashMap<String, String> headers, int id) {
            this.context = c;
            this.params = params;
            this.headers = headers;
            this.nId = id;
        }

        /**
         * onPreExecute runs on the UI thread before doInBackground, so the dialog is up before the
         * request starts; the task and dialog are then handed to TaskLifecycle.cancelOnDestroy
         * along with this activity.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(NotificationDetailsActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The id is appended here and not in the field initializer; an AsyncTask instance can
            // execute only once, so the append happens once per task. For example, nId 7 gives the
            // base plus "notifications/7".
            url = url+nId;

            // PUT with empty params; when makeServiceCall returns null, jsonMain stays null and
            // onPostExecute reports that there is no data.
            String jsonStr = jsonParser.makeServiceCall(url, "PUT", params, headers);

            // A body that is not a JSON object is logged and also leaves jsonMain null.
            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (final JSONException e) {
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }

            return null;
        }

        /**
         * Success needs both HTTP 200 and a parsed object; any other status, 201 included, takes
         * the first branch. Results go only to standard output, and nothing on screen changes
         * apart from the dialog closing.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Prints the server's own error code and message when the body carries a
                    // "code" field; otherwise only the HTTP status is printed.
                    if (jsonMain != null && jsonMain.has("code")) {
                        System.out.println(jsonMain.getString("code") + ": " + jsonMain.optString("message"));
                    } else {
                        if (jsonParser != null) System.out.println("Error: " + jsonParser.getResponseCode());
                    }
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    return;
                }

                // A 200 reply with no usable object is reported separately from an HTTP failure.
                if (jsonMain == null) {
                    System.out.println("Error: No data receive..");
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    return;
                }

                System.out.println("Successful..");
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shares a post to the user's friends with POST posts/{id}/share; the reply only decides what
     * is printed and changes no view.
     */
    private class CloudPostShareTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        private String url = serverUrl+"posts/";
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;
        int postId = 0;

        CloudPostShareTask(Context c, HashMap<String, String> params, HashMap<String, String> headers, int postId) {
            this.context = c;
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
            TaskLifecycle.cancelOnDestroy(NotificationDetailsActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // For example, post 42 gives the base plus "posts/42/share"; as in the status task,
            // the path is built once in the background step.
            url = url+postId+"/share";

            // Uses the activity's shared parser, so onPostExecute reads the status of the last
            // call made through it.
            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);

            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (final JSONException e) {
                    Log.e("CloudPostCommentTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Same outcome checks as the status task, in order: a status other than 200, then a
            // missing body, then success; each path dismisses the dialog before leaving.
            try {
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (jsonMain != null && jsonMain.has("code")) {
                        System.out.println(jsonMain.getString("code") + ": " + jsonMain.optString("message"));
                    } else {
                        if (jsonParser != null) System.out.println("Error: " + jsonParser.getResponseCode());
                    }
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    return;
                }

                if (jsonMain == null) {
                    System.out.println("Error: No data receive..");
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    return;
                }

                System.out.println("Successful..");
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Activity version of the post share task, posting to activities/{id}/share with the same
     * empty body and the same result handling.
     */
    private class CloudActivityShareTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        private String url = serverUrl+"activities/";
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;
        int activityId = 0;

        CloudActivityShareTask(Context c, HashMap<String, String> params, HashMap<String, String> headers, int activityId) {
            this.context = c;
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
            TaskLifecycle.cancelOnDestroy(NotificationDetailsActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // For example, activity 15 gives the base plus "activities/15/share".
            url = url+activityId+"/share";

            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);

            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (final JSONException e) {
                    Log.e("CloudPostCommentTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (jsonMain != null && jsonMain.has("code")) {
                        System.out.println(jsonMain.getString("code") + ": " + jsonMain.optString("message"));
                    } else {
                        if (jsonParser != null) System.out.println("Error: " + jsonParser.getResponseCode());
                    }
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    return;
                }

                if (jsonMain == null) {
                    System.out.println("Error: No data receive..");
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    return;
                }

                System.out.println("Successful..");
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a new comment on an activity item; on success it raises the shown count, resets the
     * input and reloads the list.
     */
    private class CloudActivityCommentTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        /**
         * Fixed path; the target item is named only by feed_id in params.
         */
        private String url = serverUrl+"activities/comments";
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudActivityCommentTask(Context c, HashMap<String, String> params, HashMap<String, String> headers) {
            this.context = c;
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
            TaskLifecycle.cancelOnDestroy(NotificationDetailsActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);

            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (final JSONException e) {
                    Log.e("CloudPostCommentTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (jsonMain != null && jsonMain.has("code")) {
                        System.out.println(jsonMain.getString("code") + ": " + jsonMain.optString("message"));
                    } else {
                        if (jsonParser != null) System.out.println("Error: " + jsonParser.getResponseCode());
                    }
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    return;
                }

                if (jsonMain == null) {
                    System.out.println("Error: No data receive..");
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    return;
                }

                // The code from here on runs only after a 200 reply with a parsed body, so a
                // failed send leaves the count, the text field and the list untouched and keeps
                // the typed text for another try.
                System.out.println("Successful.." + tvCommentCount.getText());
                // The new count comes from the view's text, not from the server: "3" becomes "4".
                // The text must hold an integer, as onCreate and earlier increments leave it.
                int temp = Integer.parseInt(tvCommentCount.getText().toString());
                temp = temp + 1;
                tvCommentCount.setText(temp+"");

                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                // Clearing the text and focus readies the field for the next comment;
                // toggleSoftInput flips the keyboard's current visibility instead of forcing it
                // hidden.
                etMessage.getText().clear();
                etMessage.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                // Refetching makes the new comment appear in the list; this starts another task
                // with its own progress dialog.
                reloadComment();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Post version of the activity comment task, sending to posts/comments, with the same success
     * handling.
     */
    private class CloudPostCommentTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        private String url = serverUrl+"posts/comments";
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudPostCommentTask(Context c, HashMap<String, String> params, HashMap<String, String> headers) {
            this.context = c;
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
            TaskLifecycle.cancelOnDestroy(NotificationDetailsActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);

            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (final JSONException e) {
                    Log.e("CloudPostCommentTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (jsonMain != null && jsonMain.has("code")) {
                        System.out.println(jsonMain.getString("code") + ": " + jsonMain.optString("message"));
                    } else {
                        if (jsonParser != null) System.out.println("Error: " + jsonParser.getResponseCode());
                    }
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    return;
                }

                if (jsonMain == null) {
                    System.out.println("Error: No data receive..");
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    return;
                }

                System.out.println("Successful.." + tvCommentCount.getText());
                // Same arithmetic as the activity comment task: the displayed number plus one.
                int temp = Integer.parseInt(tvCommentCount.getText().toString());
                temp = temp + 1;
                tvCommentCount.setText(temp+"");

                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                etMessage.getText().clear();
                etMessage.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                // reloadComment routes by type, which for this post type fetches from
                // posts/{feedId}/comments.
                reloadComment();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles the like through activities/favorites for every post type, then updates the count,
     * the icon and likeStatus from local state rather than from the reply.
     */
    private class CloudUpdateLikesTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        private String url = serverUrl+"activities/favorites";
        private JSONObject jsonMain = null;
        private View view = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        /**
         * The tapped view is kept only to get a Context for the progress dialog.
         */
        CloudUpdateLikesTask(View v, HashMap<String, String> params, HashMap<String, String> headers) {
            this.view = v;
            this.params = params;
            this.headers = headers;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(view.getContext());
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(NotificationDetailsActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);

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
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (jsonMain != null && jsonMain.has("code")) {
                        System.out.println(jsonMain.getString("code") + ": " + jsonMain.optString("message"));
                    } else {
                        if (jsonParser != null) System.out.println("Error: " + jsonParser.getResponseCode());
                    }
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    return;
                }

                if (jsonMain == null) {
                    System.out.println("Error: No data receive..");
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    return;
                }

                // likeStatus still holds its value from before the tap, which tells which way the
                // toggle went; it is read at this point, not captured when the task was created.
                System.out.println("Successful.." + tvLikeCount.getText() + "|" + likeStatus);
                // For example, liked with a count of 5 becomes 4 with the default icon; not liked
                // with 5 becomes 6 with the active icon; liked with 0 keeps 0 but still switches
                // to not liked.
                int temp = Integer.parseInt(tvLikeCount.getText().toString());
                if (likeStatus) {
                    if (temp > 0) {
                        temp = temp - 1;
                        tvLikeCount.setText(temp+"");
                    }
                    likeStatus = false;
                    ivLikes.setImageResource(R.drawable.icon_post_like_default);
                } else {
                    tvLikeCount.setText((temp+1)+"");
                    likeStatus = true;
                    ivLikes.setImageResource(R.drawable.icon_post_like_active);
                }

                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the comments of an activity item and replaces the list adapter with them.
     */
    private class CloudFetchActivityCommentTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        private String url = serverUrl;
        private JSONArray jsonArrayMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;
        int feedId = 0;

        CloudFetchActivityCommentTask(Context c, HashMap<String, String> params, HashMap<String, String> headers) {
            this.context = c;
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
            TaskLifecycle.cancelOnDestroy(NotificationDetailsActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The path is fixed; the item is given only as feed_id in params, sent with a GET.
            url = url+"activities/comments";

            String jsonStr = jsonParser.makeServiceCall(url, "GET", params, headers);

            if (jsonStr != null) {
                try {
                    // The reply must be a top-level JSON array; an object or an error body fails
                    // here and leaves jsonArrayMain null.
                    jsonArrayMain = new JSONArray(jsonStr);
                } catch (final JSONException e) {
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The toast is shown before, and regardless of, the checks on the result below.
            Toast.makeText(getApplicationContext(), "Terdapat data baru..", Toast.LENGTH_SHORT).show();

            if (jsonArrayMain != null) {
                ArrayList<Post> postList = new ArrayList<Post>();
                try {
                    // Each element must carry id, content, date_created and a user object with id,
                    // nicename and picture_url. A missing key throws and ends the loop, but the
                    // comments built before it are still shown.
                    for (int i = 0; i < jsonArrayMain.length(); i++) {
                        JSONObject jObj = jsonArrayMain.getJSONObject(i);
                        Post post = new Post();
                        post.setId(jObj.getInt("id"));
                        post.setUserId(jObj.getJSONObject("user").getInt("id"));
                        post.setUserNicename(jObj.getJSONObject("user").getString("nicename"));
                        post.setUserPictureUrl(jObj.getJSONObject("user").getString("picture_url"));
                        post.setContentText(jObj.getString("content"));
                        post.setDateCreated(jObj.getString("date_created"));

                        postList.add(post);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An empty result keeps the existing adapter, so earlier comments stay on screen
                // and the refresh indicator is not touched.
                if (postList.size() > 0) {
                    System.out.println("Prepare post adapter: " + postList.size());

                    // A new adapter each time replaces the whole list instead of merging with what
                    // was shown.
                    PostCommentAdapter feedAdapter = new PostCommentAdapter(getApplicationContext(), postList);
                    listView.setAdapter(feedAdapter);
                    swipeContainer.setRefreshing(false);
                }
            }

            // Dismissed on every path, including a null or empty result.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    /**
     * Loads the comments of a post, with its id in the URL path as well as in params.
     */
    private class CloudFetchPostCommentTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        private String url = serverUrl;
        private JSONArray jsonArrayMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;
        int feedId = 0;

        CloudFetchPostCommentTask(Context c, HashMap<String, String> params, HashMap<String, String> headers, int feedId) {
            this.context = c;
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
            TaskLifecycle.cancelOnDestroy(NotificationDetailsActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // For example, feedId 42 gives the base plus "posts/42/comments".
            url = url+"posts/"+feedId+"/comments";

            String jsonStr = jsonParser.makeServiceCall(url, "GET", params, headers);

            if (jsonStr != null) {
                try {
                    jsonArrayMain = new JSONArray(jsonStr);
                } catch (final JSONException e) {
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Same toast as the activity fetch, shown whatever came back.
            Toast.makeText(getApplicationContext(), "Terdapat data baru..", Toast.LENGTH_SHORT).show();

            if (jsonArrayMain != null) {
                ArrayList<Post> postList = new ArrayList<Post>();
                try {
                    // Same mapping as the activity fetch: each comment becomes a Post with only
                    // id, user id, nicename, picture URL, content and date set.
                    for (int i = 0; i < jsonArrayMain.length(); i++) {
                        JSONObject jObj = jsonArrayMain.getJSONObject(i);
                        Post post = new Post();
                        post.setId(jObj.getInt("id"));
                        post.setUserId(jObj.getJSONObject("user").getInt("id"));
                        post.setUserNicename(jObj.getJSONObject("user").getString("nicename"));
                        post.setUserPictureUrl(jObj.getJSONObject("user").getString("picture_url"));
                        post.setContentText(jObj.getString("content"));
                        post.setDateCreated(jObj.getString("date_created"));

                        postList.add(post);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // As with activities, an empty or unreadable reply leaves the previous list and
                // the refresh indicator as they were.
                if (postList.size() > 0) {
                    System.out.println("Prepare post adapter: " + postList.size());

                    PostCommentAdapter feedAdapter = new PostCommentAdapter(getApplicationContext(), postList);
                    listView.setAdapter(feedAdapter);
                    swipeContainer.setRefreshing(false);
                }
            }

            // Closes the dialog whether or not any comments arrived.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }
}
