/*
 * Shows one post received through the launching intent, with its author, time, text, picture and
 * counts, and lets the user like it, comment on it, share it and reload its comments. The intent
 * extras fill serverUrl, apiKey and post, which every click handler and background task later
 * reads. Each handler builds a params map plus apikey and authkey headers, the latter read from
 * default SharedPreferences under AUTH_KEY, and starts one of the inner AsyncTask classes. Each
 * task calls makeServiceCall on the shared jsonParser off the main thread, then checks
 * jsonParser.getResponseCode() and updates the views in onPostExecute.
 */
package my.gov.zalnelor.myALUMNI.post;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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
import my.gov.zalnelor.myALUMNI.feed.FeedFavoriteListActivity;
import my.gov.zalnelor.myALUMNI.friend.FriendListActivity;
import my.gov.zalnelor.myALUMNI.model.Post;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.zoom.ImageZoomRotateActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the post, the local like state and the views that the inner tasks update after their
 * requests finish, so the tasks read and write these fields directly.
 */
public class PostDetailsActivity extends AppCompatActivity {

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
    private EditText etMessage;

    /**
     * Used as a plain prefix: the tasks append paths such as "posts/" + 12 + "/comments" with no
     * separator added, so the value must already end where such a path can follow directly.
     */
    private String serverUrl = "";
    private String apiKey = "";

    /**
     * One instance is shared by all four tasks, and each task reads its response code from this
     * same object after its call.
     */
    JSONParser jsonParser = new JSONParser();
    ListView listView = null;

    Post post = null;
    /**
     * Copy of the post id, sent as feed_id in like and comment requests and passed as the id extra
     * to the favorites list.
     */
    private int feedId = 0;
    /**
     * Local record of whether the user likes this post. It picks the status sent on the next like
     * click and is flipped only after a successful favorites request.
     */
    private boolean likeStatus = false;
    private ImageView ivRefresh;
    SwipeRefreshLayout swipeContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.announcement);

        Intent intent = getIntent();
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");
        post = (Post) intent.getSerializableExtra("post");

        //Display on UI
        ivAuthorPicture = (CircleImageView) findViewById(R.id.ivAuthor);
        tvAuthorName = (TextView) findViewById(R.id.tvAuthorName);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvContentText = (TextView) findViewById(R.id.tvAuthorPost);
        ivContentPicture = (ImageView) findViewById(R.id.ivAuthorPost);

        ivLikes = (ImageView) findViewById(R.id.ivLike);
        tvLikeCount = (TextView) findViewById(R.id.tvLikeCount);
        ivShare = (ImageView) findViewById(R.id.ivShare);

        tvCommentCount = (TextView) findViewById(R.id.tvCommentCount);
        ivSend = (ImageView) findViewById(R.id.ivSend);
        etMessage = (EditText) findViewById(R.id.etMessage);
        ivRefresh = (ImageView) findViewById(R.id.ivRefresh);

        listView = (ListView) findViewById(R.id.listView);

        // Converts the server's 24-hour timestamp into a 12-hour display form, so an hour of 14
        // with minute 07 is shown as 02:07 followed by the PM marker of the default locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dateFormatter2 = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
        try {
            // A date that does not match the input pattern throws ParseException, which leaves the
            // time blank instead of stopping the screen from opening.
            Date date = dateFormatter.parse(post.getDateCreated());
            String outTime = dateFormatter2.format(date);
            tvTime.setText(outTime);
        } catch (ParseException e1) {
            e1.printStackTrace();
            tvTime.setText("");
        }

        tvAuthorName.setText(post.getUserNicename());

        //Download author picture
        if(post.getUserPictureUrl() != null) {
            try {
                String filePath = post.getUserPictureUrl();
                // Picasso loads the image asynchronously, and fit() scales it to the measured size
                // of the round author view.
                Picasso.get()
                        .load(filePath)
                        .fit()
                        .into(ivAuthorPicture);
            } catch(Exception e) {
                Log.e("CloudDataUpdateTask","Couldn't parse data");
            }
        }

        // The two-argument fromHtml needs API 24 (N). Older devices use the single-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            tvContentText.setText(Html.fromHtml(post.getContentText(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvContentText.setText(Html.fromHtml(post.getContentText()));
        }

        //Download content picture
        if (post.getContentPicture() != null) {
            try {
                // The content picture is bounded by the screen size in pixels. With centerInside,
                // a 4000x3000 image on a 1080x1920 screen scales by min(1080/4000, 1920/3000) =
                // 0.27 to 1080x810, keeping its aspect ratio.
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;
                String filePath = post.getContentPicture();
                Picasso.get()
                        .load(filePath)
                        .resize(width, height) //Change the dimension of the image to shrink it
                        .centerInside()
                        .into(ivContentPicture);
                // The view becomes visible once the load is started. The catch branch and the null
                // branch hide it, so an absent picture takes no space.
                ivContentPicture.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ivContentPicture.setVisibility(View.GONE);
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }
        } else {
            ivContentPicture.setVisibility(View.GONE);
        }

        ivContentPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the picture URL at click time and hands it to the zoom screen under the
                // image_url extra. Any failure to start that screen is shown as a toast instead of
                // crashing.
                String imageUrl = post.getContentPicture();
                try {
                    Intent intent = new Intent(v.getContext(), ImageZoomRotateActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("image_url", imageUrl);
                    startActivity(intent);
                } catch (Throwable e) {
                    Toast.makeText(v.getContext(), "Error: " + e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // feedId and likeStatus start from the post. Later toggles change only these fields and
        // the views, never the post object.
        feedId = post.getId();
        likeStatus = post.getLikeStatus();
        if(post.getLikeStatus()) {
            ivLikes.setImageResource(R.drawable.icon_post_like_active);
        } else {
            ivLikes.setImageResource(R.drawable.icon_post_like_default);
        }
        // Counts are written as bare integers because the like and comment tasks later parse this
        // text back with Integer.parseInt.
        tvLikeCount.setText(""+ post.getTotalLikes());
        tvCommentCount.setText(""+ post.getTotalComments());
        ivLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                HashMap<String, String> params = new HashMap<>();
                // Sends the opposite of the current state: "0" when the post is already liked and
                // "1" when it is not. The icon and count stay unchanged until the server answers.
                params.put("feed_id", ""+ feedId);
                if(likeStatus)
                    params.put("status", "0");
                else
                    params.put("status", "1");

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(v.getContext().getApplicationContext());
                // When no key is stored, getString returns the null default and the authkey header
                // is put as null.
                String authKey = preferences.getString("AUTH_KEY", null);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("apikey", apiKey);
                headers.put("authkey", authKey);
                new CloudUpdateLikesTask(v, params, headers).execute();
            }
        });
        tvLikeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Opens FeedFavoriteListActivity for this feed. The label below gets an identical
                // listener, so tapping either the number or its label has the same effect.
                Intent intent = new Intent(PostDetailsActivity.this, FeedFavoriteListActivity.class);
                intent.putExtra("server_url", serverUrl);
                intent.putExtra("api_key", apiKey);
                intent.putExtra("id", feedId);
                startActivity(intent);
            }
        });
        TextView tvLabel = (TextView) findViewById(R.id.tvLikeLabel);
        tvLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent(PostDetailsActivity.this, FeedFavoriteListActivity.class);
                intent.putExtra("server_url", serverUrl);
                intent.putExtra("api_key", apiKey);
                intent.putExtra("id", feedId);
                startActivity(intent);
            }
        });

        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                HashMap<String, String> params = new HashMap<>();
                // The text box content is sent as it stands, including an empty string, with
                // parent_id fixed at "0". The box is cleared only after a successful response.
                params.put("feed_id", ""+ feedId);
                params.put("content", etMessage.getText().toString());
                params.put("parent_id", "0");


                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(v.getContext().getApplicationContext());
                String authKey = preferences.getString("AUTH_KEY", null);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("apikey", apiKey);
                headers.put("authkey", authKey);
                new CloudPostCommentTask(v.getContext(), params, headers).execute();
            }
        });
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The share menu is anchored to the share icon, and its listener below runs one of
                // three share paths depending on the item picked.
                PopupMenu popupShareMenu = new PopupMenu(PostDetailsActivity.this, ivShare);
                MenuInflater menuInflater = popupShareMenu.getMenuInflater();
                menuInflater.inflate(R.menu.menu_share_all, popupShareMenu.getMenu());

                popupShareMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String authKey = preferences.getString("AUTH_KEY", null);

                        // Reads the stored user JSON for the display name and id. A missing key,
                        // null text or malformed JSON leaves the defaults "" and 0.
                        String userJsonText = preferences.getString("AUTH_JSON_USER", null);
                        int userId = 0;
                        String name = "";
                        if (userJsonText != null) {
                            try {
                                JSONObject jsonObject= new JSONObject(userJsonText);
                                if(jsonObject.has("name")) {
                                    name = jsonObject.getString("name");
                                }
                                if(jsonObject.has("id")) {
                                    userId = jsonObject.getInt("id");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm:ss");

                        // Builds the text passed to the individual-share screen: the user's name,
                        // the lowercased share label, a colon and a line break, then the post's
                        // HTML. Only the menuShareIndividual branch uses it.
                        String content = name
                                + " "+ getResources().getString(R.string.share).toLowerCase()
                                +":<br/>\n"+ post.getContentHtml() ;

                        int itemId = menuItem.getItemId();
                        switch (itemId) {
                            case R.id.menuShareFriends: {
                                // The params map is sent empty; the post id travels in the URL
                                // that CloudPostShareTask builds.
                                HashMap<String, String> params = new HashMap<>();

                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("apikey", apiKey);
                                headers.put("authkey", authKey);

                                new CloudPostShareTask(PostDetailsActivity.this, params, headers, post.getId()).execute();
                                break;
                            }
                            case R.id.menuShareIndividual: {
                                // Action 2 and the current user's id, not the post id, go to
                                // FriendListActivity together with the prepared content text.
                                Intent intent = new Intent(PostDetailsActivity.this, FriendListActivity.class);
                                intent.putExtra("server_url", serverUrl);
                                intent.putExtra("api_key", apiKey);
                                intent.putExtra("action", 2);
                                intent.putExtra("id", userId);
                                intent.putExtra("content", content);
                                startActivity(intent);
                                break;
                            }
                            case R.id.menuShareSociaMedia: {
                                Intent sharingIntent = new Intent();
                                sharingIntent.setAction(Intent.ACTION_SEND);
                                sharingIntent.setType("text/html");

                                // The post's HTML gets a break and its share URL appended. It is
                                // converted with fromHtml and offered through the system chooser
                                // to any app that accepts ACTION_SEND with type text/html.
                                String shareBody = post.getContentHtml();

                                shareBody = shareBody +"<br/>"+ post.getShareUrl();

                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "MOA/BLKP Alumni");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareBody));

                                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_socialmedia)));
                                break;
                            }
                        }
                        // Returns true for every item, including ids none of the cases match, so
                        // the click is always reported as handled.
                        return true;
                    }
                });
                popupShareMenu.show();
            }
        });
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPost();
            }
        });

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        //Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPost();
                new Handler().postDelayed(new Runnable() {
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

        // Initial load of the comment list. It does nothing when there is no connection.
        reloadPost();
    }

    /**
     * Starts a GET of this post's comments only when a network is connected. Offline calls return
     * silently with no message. The params map is empty, and the headers carry the api key and the
     * stored auth key.
     */
    private void reloadPost() {
        //Reload post details
        boolean connected = isConnected(getApplicationContext());
        if(connected) {
            System.out.println("Fetching post from cloud");
            HashMap<String, String> params = new HashMap<>();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("apikey", apiKey);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String authKey = preferences.getString("AUTH_KEY", null);
            headers.put("authkey", authKey);
            new CloudFetchCommentTask(PostDetailsActivity.this, params, headers, post.getId()).execute();
        }
    }

    //on top toolbar
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Returns false when there is no active network, as well as when the active one reports it is
     * not connected.
     */
    public boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /** An AsyncTask class to get json by making HTTP call */
    private class CloudUpdateLikesTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        /**
         * Built when the task is constructed, so it uses whatever serverUrl holds at that moment.
         */
        private String url = serverUrl+ "activities/favorites";
        private JSONObject jsonMain = null;
        private View view = null;

        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudUpdateLikesTask (View view, HashMap<String, String> params, HashMap<String, String> headers) {
            this.view = view;
            this.params = params;
            this.headers = headers;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(view.getContext());
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Making a request to url and getting response
            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);

            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    Log.e("CloudDataUpdateTask","Couldn't parse data");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Any status other than 200 logs either the server's code and message or the bare
                // status, then returns without touching the like state or the views.
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (jsonMain != null && jsonMain.has("code")) {
                        System.out.println(jsonMain.getString("code") + ": " + jsonMain.getString("message"));
                    } else {
                        if (jsonParser != null) {
                            System.out.println("Error: " + jsonParser.getResponseCode());
                        }
                    }
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    return;
                }
                if (jsonMain != null) {
                    System.out.println("Successful.."+ tvLikeCount.getText() +"|"+ likeStatus);
                    // Reads the count back from the view, so it depends on the view holding the
                    // integer text written in onCreate or by an earlier toggle.
                    int count = Integer.parseInt(tvLikeCount.getText().toString());
                    if(likeStatus) {
                        // Unliking never drops below zero: a shown count of 3 becomes 2, and a
                        // shown count of 0 stays 0. Liking simply adds one.
                        if(count > 0)
                            count--;
                        tvLikeCount.setText(""+ count);
                        likeStatus = false;
                        ivLikes.setImageResource(R.drawable.icon_post_like_default);
                    } else {
                        count++;
                        tvLikeCount.setText(""+ count);
                        likeStatus = true;
                        ivLikes.setImageResource(R.drawable.icon_post_like_active);
                    }

                    if (pDialog.isShowing())
                        pDialog.dismiss();
                } else {
                    System.out.println("Error: No data receive..");
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


    /** An AsyncTask class to get json by making HTTP call */
    private class CloudPostCommentTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        /**
         * Fixed endpoint. The feed id and parent id travel in the params map rather than in the
         * URL.
         */
        private String url = serverUrl+ "posts/comments";
        private JSONObject jsonMain = null;
        private Context context = null;

        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudPostCommentTask (Context context, HashMap<String, String> params, HashMap<String, String> headers) {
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
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Making a request to url and getting response
            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);

            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    Log.e("CloudPostCommentTask","Couldn't parse data");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Same status handling as the like task: any non-200 response logs and returns,
                // leaving the typed text in the box so it can be resent.
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (jsonMain != null && jsonMain.has("code")) {
                        System.out.println(jsonMain.getString("code") + ": " + jsonMain.getString("message"));
                    } else {
                        if (jsonParser != null) {
                            System.out.println("Error: " + jsonParser.getResponseCode());
                        }
                    }
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    return;
                }
                if (jsonMain != null) {
                    System.out.println("Successful.."+ tvCommentCount.getText());
                    // Adds one to the shown comment count right away, so the number updates even
                    // before the reload below brings in the new entry.
                    int count = Integer.parseInt(tvCommentCount.getText().toString());
                    count++;
                    tvCommentCount.setText(""+ count);

                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    // Clears the input and hides the soft keyboard using the decor view's window
                    // token, since the send icon rather than the text field is the clicked view.
                    etMessage.getText().clear();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                    // Fetches the full comment list again so the new comment appears. The fetch
                    // does nothing when there is no connection.
                    reloadPost();
                } else {
                    System.out.println("Error: No data receive..");
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /** An AsyncTask class to get json by making HTTP call */
    private class CloudPostShareTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        private String url = serverUrl+ "posts/";
        private JSONObject jsonMain = null;
        private Context context = null;
        int postId = 0;

        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudPostShareTask (Context context, HashMap<String, String> params, HashMap<String, String> headers, int postId) {
            this.context = context;
            this.params = params;
            this.headers = headers;
            this.postId = postId;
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
            url = url + postId +"/share";
            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);

            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    Log.e("CloudPostCommentTask","Couldn't parse data");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Error responses are logged and the dialog is closed. The user sees no message on
                // either the error path or the success path.
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (jsonMain != null && jsonMain.has("code")) {
                        System.out.println(jsonMain.getString("code") + ": " + jsonMain.getString("message"));
                    } else {
                        if (jsonParser != null) {
                            System.out.println("Error: " + jsonParser.getResponseCode());
                        }
                    }
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    return;
                }
                if (jsonMain != null) {
                    System.out.println("Successful..");

                    if (pDialog.isShowing())
                        pDialog.dismiss();

                } else {
                    System.out.println("Error: No data receive..");
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /** An AsyncTask class to get json by making HTTP call */
    private class CloudFetchCommentTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        private String url = serverUrl;
        private JSONArray jsonArrayMain = null;
        private Context context = null;
        int feedId = 0;

        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudFetchCommentTask(Context context, HashMap<String, String> params, HashMap<String, String> headers,int feedId) {
            this.context = context;
            this.params = params;
            this.headers = headers;
            this.feedId = feedId;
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
            url = url +"posts/"+ feedId +"/comments";
            String jsonStr = jsonParser.makeServiceCall(url, "GET", params, headers);

            if (jsonStr != null) {
                try {
                    jsonArrayMain = new JSONArray(jsonStr);

                } catch (JSONException e) {
                    Log.e("CloudDataUpdateTask","Couldn't parse data");
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The toast is shown on every completion, whether the request succeeded, failed or
            // returned nothing.
            Toast.makeText(getApplicationContext(), "Terdapat data baru..", Toast.LENGTH_SHORT).show();

            if (jsonArrayMain != null) {
                // Each array element becomes a Post holding only its id, the user's id, nicename
                // and picture_url, the content and date_created. The local post variable takes
                // precedence over the activity's field, so the displayed post itself is not
                // changed.
                ArrayList<Post> posts = new ArrayList<Post>();
                try {
                    System.out.println("length: "+ jsonArrayMain.length());
                    // If any element lacks one of these keys, getInt or getString throws and the
                    // loop stops. Comments parsed before that element are still shown, and those
                    // after it are dropped.
                    for(int i=0;i<jsonArrayMain.length();i++){
                        JSONObject commentObject = jsonArrayMain.getJSONObject(i);

                        Post post = new Post();
                        post.setId(commentObject.getInt("id"));
                        post.setUserId(commentObject.getJSONObject("user").getInt("id"));
                        post.setUserNicename(commentObject.getJSONObject("user").getString("nicename"));
                        post.setUserPictureUrl(commentObject.getJSONObject("user").getString("picture_url"));
                        post.setContentText(commentObject.getString("content"));
                        post.setDateCreated(commentObject.getString("date_created"));

                        posts.add(post);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An empty result leaves the previous adapter and its comments on screen. The
                // spinner is then cleared only by the delayed handler set up in onCreate.
                if(posts.size()>0) {
                    System.out.println("Prepare post adapter: "+ posts.size());
                    // A new adapter is created on every successful fetch, replacing the whole list
                    // instead of merging new comments into it.
                    PostCommentAdapter adapter = new PostCommentAdapter(getApplicationContext(), posts);
                    listView.setAdapter(adapter);
                    swipeContainer.setRefreshing(false);
                }
            }
            // Dismissed on every path through this method, whether the array was missing, empty or
            // filled.
            if (pDialog.isShowing())
                pDialog.dismiss();

        }

    }

}
