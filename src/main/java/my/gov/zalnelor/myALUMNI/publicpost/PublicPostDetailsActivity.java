/*
 * Shows one post in full and lets the user like it, comment on it, share it and open its picture
 * or its list of likers. The server URL, API key and a serialized Post arrive as intent extras,
 * and onCreate fills every view from that Post before starting any network call. Three AsyncTask
 * inner classes call the server through the one shared jsonParser, each sending the apikey header
 * and an authkey read from default shared preferences. The like and comment tasks change the
 * counters by parsing the numbers already shown on screen rather than refetching the post. Each
 * task shows a progress dialog the user cannot cancel and hands itself and the dialog to
 * TaskLifecycle.cancelOnDestroy with this activity.
 */
package my.gov.zalnelor.myALUMNI.publicpost;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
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

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.feed.FeedFavoriteListActivity;
import my.gov.zalnelor.myALUMNI.model.Post;
import my.gov.zalnelor.myALUMNI.post.PostCommentAdapter;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;
import my.gov.zalnelor.myALUMNI.zoom.ImageZoomRotateActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicPostDetailsActivity extends AppCompatActivity {

    /**
     * Request URLs are built by appending paths such as "posts/" or "activities/favorites"
     * straight onto serverUrl, so it must already end where a path can follow.
     */
    private String serverUrl = "", apiKey = "";
    /**
     * All three tasks use this one instance, and the like and comment tasks call its
     * getResponseCode() after their request to decide whether it succeeded.
     */
    JSONParser jsonParser = new JSONParser();
    ListView listView = null;
    private CircleImageView ivAuthorPicture;
    private TextView tvAuthorName, tvTime, tvContentText, tvLikeCount, tvCommentCount;
    private ImageView ivLikes, ivContentPicture, ivShare, ivSend;
    private EditText etMessage;
    Post post = null;
    /**
     * Both fields are filled in onCreate; the like task reads likeStatus to choose which request
     * to send and flips it after a successful response.
     */
    private int feedId=0;
    private boolean likeStatus=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicpost_details);

        //show actionbar back button

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.announcement);

        //fetch data passing from post list
        Intent intent = getIntent();
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");
        // The Post is required: the rest of onCreate dereferences it with no null check.
        post = (Post) intent.getSerializableExtra("post");

        //instantiate components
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
        listView = (ListView) findViewById(R.id.listView);

        // Only null is checked here, so an empty URL still reaches Picasso; any exception thrown
        // while starting the load is logged and the view keeps its layout image.
        if (post.getUserPictureUrl() != null) {
            try {
                String url = post.getUserPictureUrl();
                Picasso.get().load(url).fit().into(ivAuthorPicture);
            } catch (Exception ex) {
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }
        }

        // The stored "yyyy-MM-dd HH:mm:ss" text is parsed and re-printed as day, short month name,
        // year and 12-hour time with an AM/PM marker, with month names in the default locale. If
        // parsing fails, dateString stays empty and the time line is shown blank.
        SimpleDateFormat inputSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputSDF = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
        String dateString = "";
        try {
            dateString = outputSDF.format(inputSDF.parse(post.getDateCreated()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        tvTime.setText(dateString);
        tvAuthorName.setText(post.getUserNicename());

        // The two-argument Html.fromHtml only exists from API 24 (N), so older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvContentText.setText(Html.fromHtml(post.getContentText(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvContentText.setText(Html.fromHtml(post.getContentText()));
        }

        if (post.getContentPicture() != null) {
            try {
                // The picture is limited to a box the size of the screen in pixels, and
                // centerInside scales it down to fit while keeping its aspect ratio. For example,
                // on a 1080 by 1920 screen a 3000 by 2000 image is bounded by its width and
                // becomes 1080 by 720.
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int mImageWidth = displayMetrics.widthPixels;
                int mImageHeight = displayMetrics.heightPixels;

                String contentPictureUrl = post.getContentPicture();
                Picasso.get().load(contentPictureUrl).resize(mImageWidth, mImageHeight).centerInside().into(ivContentPicture);
                ivContentPicture.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ivContentPicture.setVisibility(View.GONE);
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }
        } else {
            ivContentPicture.setVisibility(View.GONE);
        }

        // The listener is attached even when the picture is hidden; a view set to GONE receives no
        // taps, so it only fires when a picture is shown.
        ivContentPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String contentPictureUrl = post.getContentPicture();

                try {
                    Intent intent = new Intent(v.getContext(), ImageZoomRotateActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("image_url", contentPictureUrl);
                    startActivity(intent);
                } catch (Throwable e) {
                    Toast.makeText(v.getContext(), "Error: " + e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Copied into fields so the like and like-list listeners and the like update read them.
        // likeStatus is later flipped locally after a successful like request.
        feedId = post.getId();
        likeStatus = post.getLikeStatus();
        if (post.getLikeStatus()) {
            ivLikes.setImageResource(R.drawable.icon_post_like_active);
        } else {
            ivLikes.setImageResource(R.drawable.icon_post_like_default);
        }

        // The counts are written as plain integer text because the like and comment tasks later
        // parse this same text with Integer.parseInt to work out the new value.
        tvLikeCount.setText("" + post.getTotalLikes());
        tvCommentCount.setText("" + post.getTotalComments());

        // The like icon asks for the opposite of the current state: "1" likes and "0" unlikes.
        ivLikes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("feed_id", "" + feedId);
                params.put("status", likeStatus ? "0" : "1");
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("apikey", apiKey);
                // If no AUTH_KEY has been stored, the authkey header is put with a null value.
                headers.put("authkey", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("AUTH_KEY", null));
                new CloudUpdateLikesTask(v, params, headers).execute();
            }
        });

        // The typed text is posted as a top-level comment (parent_id "0").
        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("feed_id", "" + feedId);
                // The text is sent as typed, even when it is empty. On success only tvCommentCount
                // changes; the input field and the comment list are left as they are.
                params.put("content", etMessage.getText().toString());
                params.put("parent_id", "0");
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("apikey", apiKey);
                headers.put("authkey", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("AUTH_KEY", null));
                new CloudPostCommentTask(v, params, headers).execute();
            }
        });

        //link to feed like list
        tvLikeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count and its label open the same liker list, passing feedId under the "id"
                // extra.
                Intent intent = new Intent(PublicPostDetailsActivity.this, FeedFavoriteListActivity.class);
                intent.putExtra("server_url", serverUrl);
                intent.putExtra("api_key", apiKey);
                intent.putExtra("id", feedId);
                startActivity(intent);
            }
        });
        TextView tvLikeLabel = (TextView) findViewById(R.id.tvLikeLabel);
        tvLikeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PublicPostDetailsActivity.this, FeedFavoriteListActivity.class);
                intent.putExtra("server_url", serverUrl);
                intent.putExtra("api_key", apiKey);
                intent.putExtra("id", feedId);
                startActivity(intent);
            }
        });

        //quick share
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/html");
                // The HTML content and the share URL are joined with a line break and converted to
                // styled text, and the chooser lets the user pick the receiving app each time.
                String msg = post.getContentHtml() + "<br/>" + post.getShareUrl();
                intent.putExtra(Intent.EXTRA_SUBJECT, "MOA/BLKP Alumni");
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg));
                startActivity(Intent.createChooser(intent, "Share"));
            }
        });

        //auto show keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        // Comments are fetched only when a network is active; otherwise the list stays empty and
        // no message is shown.
        if (isConnected(getApplicationContext())) {
            System.out.println("Fetching post from cloud");

            // No query parameters are needed; the post id is passed to the task separately and
            // placed in the URL path.
            HashMap<String, String> params = new HashMap<String, String>();
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("apikey", apiKey);
            headers.put("authkey", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("AUTH_KEY", null));

            // Call Cloud API
            new CloudFetchCommentTask(PublicPostDetailsActivity.this, params, headers, post.getId()).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this screen, which returns to whatever screen lies below it in the
                // back stack.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //check Network connection status
    public boolean isConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case is treated as
        // not connected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    //class HTTP GET request to fetch comments
    private class CloudFetchCommentTask extends AsyncTask<Void, Void, Void> {
        /**
         * Loads the post's comments with a GET request and, when at least one comment parses,
         * fills listView with a PostCommentAdapter.
         */
        private ProgressDialog pDialog;
        /**
         * The URL starts as serverUrl at construction; doInBackground appends the comments path to
         * it.
         */
        private String url = serverUrl;
        private JSONArray jsonArrayMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;
        /**
         * This field hides the activity's feedId. onCreate passes post.getId(), which holds the
         * same value.
         */
        int feedId = 0;

        CloudFetchCommentTask(Context context, HashMap<String, String> params, HashMap<String, String> headers, int feedId) {
            this.context = context;
            this.params = params;
            this.headers = headers;
            this.feedId=feedId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress dialog
            pDialog = new ProgressDialog(this.context);
            pDialog.setMessage("Please wait...");
            // The dialog cannot be dismissed by the user. It stays until onPostExecute dismisses
            // it, or the screen is destroyed.
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(PublicPostDetailsActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // For a feedId of 42, the request goes to serverUrl followed by "posts/42/comments".
            url = url + "posts/" + feedId + "/comments";

            // A null response or a body that is not a JSON array leaves jsonArrayMain null, and
            // onPostExecute then leaves the list untouched.
            String jsonStr = jsonParser.makeServiceCall(url, "GET", this.params, this.headers);

            if (jsonStr != null) {
                try {
                    jsonArrayMain = new JSONArray(jsonStr);
                } catch (JSONException ex) {
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The toast is shown every time the fetch finishes, before the result is checked, so
            // it also appears when nothing came back.
            Toast.makeText(getApplicationContext(), "Terdapat data baru..", Toast.LENGTH_SHORT).show();

            if (jsonArrayMain != null) {
                List<Post> mItems = new ArrayList<>();
                try {
                    // A JSONException ends the loop but keeps the comments already built. For
                    // example, if the third object has no "user", the first two are still shown.
                    for (int i = 0; i < jsonArrayMain.length(); i++) {
                        JSONObject obj = jsonArrayMain.getJSONObject(i);
                        Post feedItems = new Post();
                        feedItems.setId(obj.getInt("id"));
                        feedItems.setUserId(obj.getJSONObject("user").getInt("id"));
                        feedItems.setUserNicename(obj.getJSONObject("user").getString("nicename"));
                        feedItems.setUserPictureUrl(obj.getJSONObject("user").getString("picture_url"));
                        feedItems.setContentText(obj.getString("content"));
                        feedItems.setDateCreated(obj.getString("date_created"));
                        mItems.add(feedItems);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // With no comments, no adapter is set and the list keeps whatever it showed
                // before, which is nothing on first load.
                if (mItems.size() > 0) {
                    System.out.println("Prepare post adapter: " + mItems.size());
                    PostCommentAdapter adapter = new PostCommentAdapter(getApplicationContext(), mItems);
                    listView.setAdapter(adapter);
                }
            }

            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }

    //class HTTP POST request to update data
    private class CloudUpdateLikesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Posts the like or unlike request, then flips likeStatus, the icon and the shown count on
         * success.
         */
        private ProgressDialog pDialog;
        /**
         * The path is appended to serverUrl when the task is constructed.
         */
        private String url = serverUrl + "activities/favorites";
        private JSONObject jsonMain = null;
        private View view = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudUpdateLikesTask(View view,HashMap<String, String> params, HashMap<String, String> headers) {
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
            TaskLifecycle.cancelOnDestroy(PublicPostDetailsActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String jsonStr = jsonParser.makeServiceCall(url, "POST", this.params, this.headers);
            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (JSONException ex) {
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // The screen changes only when the response code is HTTP 200 and the body parsed
                // as a JSON object; in every other case it stays as it was.
                if (jsonParser.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if (jsonMain != null) {
                        System.out.println("Successful.." + tvLikeCount.getText() + "|" + likeStatus );
                        // The new count comes from the number currently displayed, not from the
                        // Post. For example, a liked post showing "5" becomes "4" with the default
                        // icon, and an unliked one showing "5" becomes "6" with the active icon. A
                        // shown "0" is never lowered, but the status and icon still flip.
                        int count = Integer.parseInt(tvLikeCount.getText().toString());
                        if (likeStatus) {
                            if (count > 0) {
                                count--;
                                tvLikeCount.setText("" + count);
                            }
                            likeStatus = false;
                            ivLikes.setImageResource(R.drawable.icon_post_like_default);
                        } else {
                            count++;
                            tvLikeCount.setText("" + count);
                            likeStatus = true;
                            ivLikes.setImageResource(R.drawable.icon_post_like_active);
                        }

                    } else {
                        System.out.println("Error: " + "No data receive..");
                    }

                } else {
                    // On failure, the server's "code" and "message" are printed if the body had a
                    // "code" field; otherwise the HTTP response code is printed. The user sees no
                    // message in either case.
                    if (jsonMain != null && jsonMain.has("code")) {
                        System.out.println(jsonMain.getString("code") + ": " + jsonMain.optString("message"));
                    } else {
                        if (jsonParser != null) {
                            System.out.println("Error: " + jsonParser.getResponseCode());
                        }
                    }
                }
                // The dialog is dismissed on success and on failure alike, so the screen is freed
                // once the response has been handled.
                if (pDialog.isShowing())
                    pDialog.dismiss();

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    //class HTTP POST request to update data
    private class CloudPostCommentTask extends AsyncTask<Void, Void, Void> {
        /**
         * Posts a new top-level comment and, on success, raises the shown comment count by one.
         */
        private ProgressDialog pDialog;
        /**
         * The path is appended to serverUrl when the task is constructed.
         */
        private String url = serverUrl + "posts/comments";
        private JSONObject jsonMain = null;
        private View view = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudPostCommentTask(View view, HashMap<String, String> params, HashMap<String, String> headers) {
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
            TaskLifecycle.cancelOnDestroy(PublicPostDetailsActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String jsonStr = jsonParser.makeServiceCall(url, "POST", this.params, this.headers);
            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (JSONException ex) {
                    Log.e("CloudPostCommentTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // As with likes, success needs both HTTP 200 and a body that parsed as a JSON
                // object.
                if (jsonParser.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    if (jsonMain != null) {
                        System.out.println("Successful.." + tvCommentCount.getText());
                        // The count is read back from the displayed text, so a shown "3" becomes
                        // "4"; the comment list is not reloaded.
                        int count = Integer.parseInt(tvCommentCount.getText().toString());
                        count++;
                        tvCommentCount.setText("" + count);

                    } else {
                        System.out.println("Error: " + "No data receive..");
                    }

                } else {
                    // The error output matches the like task: the server's code and message if it
                    // sent a "code" field, otherwise the HTTP response code.
                    if (jsonMain != null && jsonMain.has("code")) {
                        System.out.println(jsonMain.getString("code") + ": " + jsonMain.optString("message"));
                    } else {
                        if (jsonParser != null) {
                            System.out.println("Error: " + jsonParser.getResponseCode());
                        }
                    }
                }
                // The dialog is dismissed on success and on failure alike.
                if (pDialog.isShowing())
                    pDialog.dismiss();

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
}
