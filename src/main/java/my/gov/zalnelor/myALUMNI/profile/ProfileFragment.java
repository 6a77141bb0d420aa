/*
 * Shows the signed-in user's profile and their own feed. Name, email, picture and id come from the
 * user JSON stored in default shared preferences. Each tappable area starts another activity and
 * passes along the server URL and API key taken from the fragment arguments. The feed is fetched
 * when the view is created and again on every resume, but only while a network is connected. An
 * inner AsyncTask sends a GET in the background, then on the main thread sets the friend and
 * gallery counts and swaps in a new list adapter built from the parsed posts.
 */
package my.gov.zalnelor.myALUMNI.profile;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.feed.FeedAddActivity;
import my.gov.zalnelor.myALUMNI.feed.FeedViewAdapter;
import my.gov.zalnelor.myALUMNI.friend.FriendRequestListActivity;
import my.gov.zalnelor.myALUMNI.model.Post;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {
    /**
     * Set from the arguments in onCreate, forwarded to every launched activity and used as the
     * prefix of the feed URL.
     */
    private String serverUrl = "";
    private String apiKey = "";
    JSONParser jsonParser = new JSONParser();
    RecyclerView recyclerView = null;
    FeedViewAdapter feedAdapter;

    ImageView ivAddActivity = null;

    ImageView ivProfilePicture;
    // Friends
    TextView tvFriends;

    // Gallery
    String strGallery = null;
    /**
     * Filled only after a feed response contains a gallery array. Until then strGallery stays
     * null, and the gallery screen receives null as its json_gallery extra.
     */
    TextView tvGallery = null;

    /**
     * Stays zero until a stored user with an id is read. It is passed as the id extra to the
     * friend list and profile info screens, so a user without an id opens them with zero.
     */
    int personId = 0;
    /**
     * Rebuilt from preferences in onCreateView and onResume. It stays null when no user is stored,
     * and then the picture screen gets no json_user extra.
     */
    JSONObject jsonUser = null;

    /**
     * Creates the fragment with its two values in the arguments Bundle, so onCreate can read them
     * back, including after the system recreates the fragment.
     */
    public static ProfileFragment newInstance(String server_url, String api_key) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("serverUrl", server_url);
        args.putString("apiKey", api_key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both values keep their field initialisers, and every intent and the
        // feed URL are built from those.
        if (getArguments() != null) {
            serverUrl = getArguments().getString("serverUrl");
            apiKey = getArguments().getString("apiKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // The title is only set when the host has an AppCompat action bar, so the cast cannot
        // fail.
        if(getActivity() instanceof AppCompatActivity)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.profile);

        ivProfilePicture = view.findViewById(R.id.ivProfilePicture);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String strJsonUser = prefs.getString("AUTH_JSON_USER", null);

        // When no user is stored, the name and email views keep their layout text and personId
        // stays zero.
        if(strJsonUser!=null){
            try {
                jsonUser = new JSONObject(strJsonUser);
                TextView tvName = view.findViewById(R.id.tvName);
                TextView tvEmail = view.findViewById(R.id.tvEmail);

                // Each key is checked with has(), so a missing key just leaves its view alone. A
                // value of the wrong type, such as a non-numeric id, throws and skips every field
                // after it in this block.
                if(jsonUser.has("id"))
                    personId = jsonUser.getInt("id");

                if(jsonUser.has("picture_url")){
                    // Appending the current time makes each request URL differ, so Picasso's
                    // URL-keyed cache cannot return the previous picture after the user changes
                    // it.
                    Picasso.get().load(jsonUser.getString("picture_url") + "?=" + System.currentTimeMillis()).fit().into(ivProfilePicture);
                }

                if(jsonUser.has("name"))
                    tvName.setText(jsonUser.getString("name"));


                if(jsonUser.has("email"))
                    tvEmail.setText(jsonUser.getString("email"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Opens the picture update screen. The user JSON is sent as a string because a JSONObject
        // cannot go in an intent extra.
        ivProfilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), ProfileUpdatePictureActivity.class);
                i.putExtra("server_url", serverUrl);
                i.putExtra("api_key", apiKey);
                if(jsonUser!=null)
                    i.putExtra("json_user", jsonUser.toString());
                startActivity(i);
            }
        });

        tvGallery = view.findViewById(R.id.tvGallery);

        // Hands the gallery screen the gallery JSON kept from the most recent feed response.
        LinearLayout llGallery = (LinearLayout) view.findViewById(R.id.llGallery);
        llGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                Intent i = new Intent(getActivity(), GalleryActivity.class);
                i.putExtra("server_url", serverUrl);
                i.putExtra("json_user", prefs.getString("json_user", null));
                i.putExtra("api_key", apiKey);
                i.putExtra("json_gallery", strGallery);
                startActivity(i);
            }
        });

        tvFriends = view.findViewById(R.id.tvFriends);

        LinearLayout llFriends = (LinearLayout) view.findViewById(R.id.llFriends);
        llFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), FriendRequestListActivity.class);
                i.putExtra("server_url", serverUrl);
                i.putExtra("api_key", apiKey);
                i.putExtra("id", personId);
                i.putExtra("action", 1);
                startActivity(i);
            }
        });

        // Add Activity
        ivAddActivity = view.findViewById(R.id.ivAddActivity);
        ivAddActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), FeedAddActivity.class);
                i.putExtra("server_url", serverUrl);
                i.putExtra("api_key", apiKey);
                startActivity(i);
            }
        });

        LinearLayout llProfileDetails = view.findViewById(R.id.llProfileDetails);
        llProfileDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), ProfileInfoActivity.class);
                i.putExtra("server_url", serverUrl);
                i.putExtra("api_key", apiKey);
                i.putExtra("id", personId);
                startActivity(i);
            }
        });

        LinearLayout llSettings = view.findViewById(R.id.llSettings);
        llSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                Intent i = new Intent(getActivity(), SettingActivity.class);
                i.putExtra("server_url", serverUrl);
                i.putExtra("json_user", prefs.getString("json_user", null));
                i.putExtra("api_key", apiKey);
                startActivity(i);
            }
        });

        // RecyclerView
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getContext(),
                LinearLayoutManager.VERTICAL,false);
        recyclerView =  view.findViewById(R.id.recyclerView);
        // The layout manager is set here because the adapter is only attached later, in the task's
        // onPostExecute.
        recyclerView.setLayoutManager(linearLayoutManager);

        // This must run after recyclerView is assigned, because reloadActivities takes the task's
        // view from it.
        reloadActivities();

        return view;
    }

    @Override
    public void onResume() {
        // Runs each time the fragment returns to the foreground. This picks up a picture changed
        // in the update screen and fetches the feed again.
        super.onResume();

        // Reload Profile Data
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String strJsonUser = prefs.getString("AUTH_JSON_USER", null);

        if(strJsonUser!=null){
            try {
                jsonUser = new JSONObject(strJsonUser);

                if(jsonUser.has("picture_url")){
                    Picasso.get().load(jsonUser.getString("picture_url") + "?=" + System.currentTimeMillis()).fit().into(ivProfilePicture);
                }
                System.out.println("Fragment jsonUser: " + jsonUser.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        reloadActivities();
    }

    /**
     * Starts one feed fetch when a network is connected. When offline it does nothing, and the
     * list keeps whatever it showed before.
     */
    private void reloadActivities() {

        if(isConnected(getActivity().getApplicationContext())){
            System.out.println("Fetching post from cloud");

            HashMap<String, String> params = new HashMap<>();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // When no auth key is stored, the authkey header is null, and the request is made
            // anyway.
            String strAuthKey = prefs.getString("AUTH_KEY", null);

            final HashMap<String, String> headers = new HashMap<>();
            headers.put("apikey", apiKey);
            headers.put("authkey", strAuthKey);

            // The root view only supplies the Context the task uses for its progress dialog. The
            // query params are always empty here.
            new CloudFetchMyFeedTask(recyclerView.getRootView(), params, headers).execute();
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, so both a missing
     * network and a network that is not yet connected give false.
     */
    public boolean isConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        else
            return false;
    }

    // Subclass AsyncTask
    private class CloudFetchMyFeedTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created and shown in onPreExecute. Every path out of onPostExecute checks isShowing
         * before dismissing, so a dialog already closed is not dismissed twice.
         */
        private ProgressDialog pDialog;

        // URL to get the user's own feeds
        private String url = serverUrl + "activities/myfeeds";
        /**
         * Written on the background thread and read in onPostExecute. It stays null when the call
         * returns null or the body is not a JSON object, and then onPostExecute only closes the
         * dialog.
         */
        private JSONObject jsonMain = null;
        private View view = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;
        /**
         * The view is kept only for its Context. params and headers are sent unchanged with the
         * request.
         */
        CloudFetchMyFeedTask(View v, HashMap<String, String> params, HashMap<String, String> headers){
            view = v;
            this.params = params;
            this.headers = headers;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(view.getContext());
            pDialog.setMessage("Please wait...");
            // The dialog cannot be dismissed by the user; every exit from onPostExecute dismisses
            // it, and so does the fragment's destruction.
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(ProfileFragment.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The network call runs off the main thread. Parse errors are only logged, so failures
            // always reach onPostExecute with jsonMain null.
            String jsonStr = jsonParser.makeServiceCall(url, "GET", params, headers);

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

            // The rest of this method touches views and resources, which is why it runs here on
            // the main thread rather than in doInBackground.
            if(jsonMain!=null){

                JSONArray feeds = null;
                try {
                    // A response without a feeds array ends the task at this point, so the friend
                    // and gallery counts are not updated either.
                    feeds = jsonMain.getJSONArray("feeds");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Dismiss the progress dialog
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    return;
                }

                // Announced only once a feed has arrived.
                Toast.makeText(getActivity().getApplicationContext(),
                        "Terdapat data baru..", Toast.LENGTH_SHORT)
                        .show();

                // For example, total_friends of 5 shows the friend label followed by " (5)". When
                // the key is absent, the label keeps its previous text.
                if(jsonMain.has("total_friends")){
                    try {
                        tvFriends.setText(getResources().getString(R.string.friend) + " (" + jsonMain.getInt("total_friends") + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(jsonMain.has("gallery")){
                    try {
                        // The raw array is kept as a string for the gallery intent, and its length
                        // becomes the count. Three entries show the image label with " (3)".
                        strGallery = jsonMain.getJSONArray("gallery").toString();
                        tvGallery.setText(getResources().getString(R.string.image) + " (" + jsonMain.getJSONArray("gallery").length() + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                ArrayList<Post> postData = new ArrayList<Post>();

                try{
                    // looping through all feeds
                    for (int i = 0; i < feeds.length(); i++) {
                        // Every key read here except shared_by is required. A missing or mistyped
                        // one throws and ends the loop, but posts already added are kept. For
                        // example, if the fourth of ten entries lacks total_likes, three posts are
                        // shown.
                        JSONObject c = feeds.getJSONObject(i);

                        if(i==0)
                            System.out.println("jsonObject: " + c.toString());

                        Post post = new Post();

                        post.setId(c.getInt("id"));
                        post.setUserId(c.getJSONObject("user").getInt("id"));
                        post.setUserName(c.getJSONObject("user").getString("name"));
                        post.setUserNicename(c.getJSONObject("user").getString("nicename"));
                        post.setUserPictureUrl(c.getJSONObject("user").getString("picture_url"));
                        post.setType(c.getString("type"));
                        post.setContentHtml(c.getString("content_html"));
                        post.setContentText(c.getString("content"));
                        JSONArray pictures = c.getJSONArray("pictures");
                        String pictureUrl = "";
                        // Only the first picture is used. An empty array leaves the post's content
                        // picture unset.
                        if(pictures.length()>0){
                            pictureUrl = pictures.getString(0);
                            post.setContentPicture(pictureUrl);
                        }

                        post.setDateCreated(c.getString("date_created"));
                        post.setTotalLikes(c.getInt("total_likes"));
                        post.setLikeStatus(c.getBoolean("like_status"));
                        post.setTotalComments(c.getInt("total_comments"));

                        // shared_by is optional, and so is its nicename. A post without both keeps
                        // no sharer.
                        if(c.has("shared_by")){
                            if(c.getJSONObject("shared_by").has("nicename")){
                                post.setSharedBy(c.getJSONObject("shared_by").getString("nicename"));
                            }
                        }

                        postData.add(post);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // An empty result leaves the previous adapter and its posts in place rather than
                // clearing the list.
                if(postData.size()>0){
                    System.out.println("Prepare post adapter");
                    feedAdapter = new FeedViewAdapter(getActivity(), postData, serverUrl, apiKey, false);

                    // Clear RecyclerView
                    recyclerView.removeAllViews();
                    recyclerView.setAdapter(feedAdapter);
                }
            }

            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }
}
