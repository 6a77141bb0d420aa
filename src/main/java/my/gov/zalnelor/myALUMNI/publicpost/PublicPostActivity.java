/*
 * Shows a public feed of posts to visitors who are not signed in, and sends signed-in users
 * straight on to the main screen. onCreate first applies the stored language and server settings
 * and sets up EmojiCompat. It then checks the stored auth key: without one it wires up the list,
 * the login link and swipe-to-refresh, and starts a CloudFetchPostTask if the device is online.
 * Each task fetches the feed on a background thread and builds Post objects on the UI thread. It
 * then replaces the list adapter, sharing serverUrl, apiKey, recyclerView and swipeContainer with
 * the activity.
 */
package my.gov.zalnelor.myALUMNI.publicpost;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import my.gov.zalnelor.myALUMNI.MainActivity;
import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.login.LoginActivity;
import my.gov.zalnelor.myALUMNI.model.Post;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicPostActivity extends AppCompatActivity {

    /**
     * Fixed at true, so onCreate always runs initEmojiCompat before inflating the layout.
     */
    private static final boolean USE_BUNDLED_EMOJI = true;

    /**
     * Stays null until a fetch yields at least one post, and is rebuilt from the fresh list on
     * every such fetch.
     */
    PublicPostViewAdapter postAdapter;
    SwipeRefreshLayout swipeContainer;

    // ----------------------------------------------------------- //
    private String serverUrl = "https://alumni-portal.example/alumni-rest/public/";
    /**
     * Sent as the "apikey" header on every feed request, and passed on to the login screen, the
     * main screen and the adapter.
     */
    private String apiKey = "YOUR_API_KEY";
    // ----------------------------------------------------------- //
    JSONParser jsonParser = new JSONParser();

    JSONObject jsonUser = null;

    /**
     * Both views are assigned only in the signed-out branch of onCreate, which is also the only
     * place a fetch can start, so the task can rely on recyclerView being set.
     */
    TextView tvLogin = null;
    RecyclerView recyclerView = null;

    //**********************************************************************
    //* OVERRIDES
    //**********************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Language and emoji setup run before setContentView so the layout is inflated with the
        // chosen locale and after EmojiCompat.init; the language falls back to "ms" when no
        // setting is stored, and a stored SETTING_SERVER_URL replaces the built-in server.
        final SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String strLanguage = prefManager.getString("SETTING_LANGUAGE","ms");
        // This runs before any task exists, and each task computes its url from serverUrl when it
        // is constructed, so a stored override reaches the first fetch.
        serverUrl = prefManager.getString("SETTING_SERVER_URL", serverUrl);
        System.out.println("Language: "+strLanguage);
        Locale locale = new Locale(strLanguage);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Putting the locale on the Configuration and pushing it back with updateConfiguration
        // makes later string lookups through these Resources use the stored language.
        conf.locale = locale;
        res.updateConfiguration(conf, dm);

        if(USE_BUNDLED_EMOJI){
            initEmojiCompat();
        }

        setContentView(R.layout.activity_publicpost);

        String authKey = prefManager.getString("AUTH_KEY", null);
        System.out.println("authKey: "+authKey);
        // A missing key (null) and an empty string both count as signed out; any other value sends
        // the user to MainActivity instead.
        if(authKey==null || "".equalsIgnoreCase(authKey)){
            LinearLayoutManager linearLayoutManager =  new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);

            // A vertical, non-reversed layout lists posts top to bottom in the order the feed
            // returns them.
            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(linearLayoutManager);

            tvLogin = (TextView) findViewById(R.id.tvLogin);
            tvLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent loginIntent = new Intent(v.getContext(), LoginActivity.class);
                    // The login screen gets the server URL after any stored override, so it talks
                    // to the same server as the feed.
                    loginIntent.putExtra("server_url",serverUrl);
                    loginIntent.putExtra("api_key",apiKey);
                    startActivity(loginIntent);
                }

            });

            // Only the first load checks connectivity; when offline the list stays empty until a
            // swipe refresh starts a fetch.
            if( isConnected(getApplicationContext()) ) {
                System.out.println("Fetching post from cloud");

                // The feed GET sends no parameters; the API key travels only in the header map.
                HashMap postParams = new HashMap();

                HashMap headers = new HashMap();
                headers.put("apikey",apiKey);

                // The root view serves only as the source of the Context that the task's progress
                // dialog is built on.
                new CloudFetchPostTask(recyclerView.getRootView(), postParams, headers).execute();
            }

            //********************************************************************
            //SWIPE REFRESH EVENT - re-fetch the list from the server
            //********************************************************************
            swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    System.out.println("Re-fetching post from cloud");

                    HashMap postParams = new HashMap();

                    HashMap headers = new HashMap();
                    headers.put("apikey", apiKey);
                    // Each refresh creates a new task with its own progress dialog; that task's
                    // onPostExecute turns off the spinner that the swipe started.
                    new CloudFetchPostTask(recyclerView.getRootView(), postParams, headers).execute();

                }
            });
            // Configure the refreshing colors
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        }
        else{
            Intent refreshIntent = new Intent(this, MainActivity.class);
            refreshIntent.putExtra("server_url",serverUrl);

            // The stored json_user string is forwarded as is, and is null when nothing was saved
            // under that name.
            String strUser = prefManager.getString("json_user", null);
            refreshIntent.putExtra("json_user",strUser);
            refreshIntent.putExtra("api_key",apiKey);
            startActivity(refreshIntent);
            // The main screen replaces this one, so Back from it leaves the app.
            finish();
        }
    }

    //**********************************************************************
    //* INTERNAL METHOD
    //**********************************************************************
    //Check device connectivity
    public boolean isConnected(Context context) {
        // Returns true only when there is an active network that reports itself connected; with no
        // active network getActiveNetworkInfo gives null and the result is false.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //throws deprecation warning, but still works
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected())
            return true;
        else
            return false;
    }

    /** Init EmojiCompat */
    private void initEmojiCompat() {

        // Use the bundled font for EmojiCompat
        EmojiCompat.Config config = new BundledEmojiCompatConfig(getApplicationContext());

        // With replace-all on, EmojiCompat draws every emoji it supports with the bundled font,
        // not only those the system font lacks; the callbacks just log the outcome and nothing
        // waits on them.
        config.setReplaceAll(true)
                .registerInitCallback(new EmojiCompat.InitCallback() {
                    @Override
                    public void onInitialized() {
                        Log.i("LoginActivity", "EmojiCompat initialized");
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        Log.e("LoginActivity", "EmojiCompat initialization failed", throwable);
                    }
                });

        EmojiCompat.init(config);

    }

    //**********************************************************************
    //* INNER CLASS
    //**********************************************************************
    private class CloudFetchPostTask extends AsyncTask<Void, Void, Void> {
        /**
         * A new dialog is made in onPreExecute for each task, so overlapping refreshes each show
         * their own.
         */
        private ProgressDialog pDialog;

        /**
         * Built by plain concatenation, so the base URL must end with a slash for "posts/feeds" to
         * join as a path segment.
         */
        private String url = serverUrl + "posts/feeds";
        /**
         * Stays null when the call returned null or the body was not a JSON object; onPostExecute
         * then does nothing beyond closing the dialog.
         */
        private JSONObject jsonMain = null;

        private View view = null;

        HashMap<String, String> params = null;
        HashMap<String,String> headers = null;

        CloudFetchPostTask(View view, HashMap<String, String> params, HashMap<String,String> headers)
        {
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
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
            // closes it, or the screen is destroyed.
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(PublicPostActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Making a request to url and getting response
            String jsonStr = jsonParser.makeServiceCall(url, "GET", params, headers);

            // A null response skips parsing, leaving jsonMain null.
            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                }catch (JSONException e) {
                    // A parse failure is only logged; the UI-side handling treats it like an empty
                    // response.
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The refresh indicator stops on every outcome.
            swipeContainer.setRefreshing(false);

            Toast.makeText(getApplicationContext(),"Terdapat data baru..",Toast.LENGTH_SHORT).show();

            JSONArray jsonArray = null;
            JSONObject jsonObject = null;
            if (jsonMain != null)
            {
                String key = "feeds";

                try {
                    // If "feeds" is missing or is not an array, the method closes the dialog and
                    // returns early, so the list already on screen stays.
                    jsonArray = jsonMain.getJSONArray(key);

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    return;
                }

                ArrayList<Post> postList = new ArrayList<>();

                try {
                    Post post = null;
                    // A JSONException in any entry ends the loop but keeps the posts built before
                    // it. For example, if the third of five entries lacks "title", only the first
                    // two are shown.
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        jsonObject = jsonArray.getJSONObject(i);

                        post = new Post();
                        post.setId(jsonObject.getInt("id"));
                        // The nested "user" object supplies the author's id, name, nicename and
                        // picture URL for each post.
                        post.setUserId(jsonObject.getJSONObject("user").getInt("id"));
                        post.setUserName(jsonObject.getJSONObject("user").getString("name"));
                        post.setUserNicename(jsonObject.getJSONObject("user").getString("nicename"));
                        post.setUserPictureUrl(jsonObject.getJSONObject("user").getString("picture_url"));
                        post.setTitle(jsonObject.getString("title"));
                        post.setIndicator(jsonObject.getString("type"));
                        post.setContentHtml(jsonObject.getString("content_html"));
                        post.setContentText(jsonObject.getString("content"));
                        JSONArray pictures =jsonObject.getJSONArray("pictures");
                        // Only the first picture is kept; an empty "pictures" array leaves the
                        // post's content picture unset.
                        if(pictures.length()>0)
                        {
                            post.setContentPicture(pictures.getString(0));
                        }
                        post.setDateCreated(jsonObject.getString("date_created"));
                        post.setTotalLikes(jsonObject.getInt("total_likes"));
                        post.setLikeStatus(jsonObject.getBoolean("like_status"));
                        post.setTotalComments(jsonObject.getInt("total_comments"));
                        post.setShareUrl(jsonObject.getString("share_url"));

                        postList.add(post);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An empty result keeps the previous adapter.
                if(postList.size()>0)
                {
                    // The adapter gets the server URL and API key along with the posts, so actions
                    // from the list reach the same server as this fetch.
                    postAdapter = new PublicPostViewAdapter(PublicPostActivity.this, postList, serverUrl, apiKey);

                    // The old child views are cleared before the new adapter is attached, so none
                    // of the previous list's items stay on screen.
                    recyclerView.removeAllViews();
                    recyclerView.setAdapter(postAdapter);

                }
            }
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();
        }

    }
}
