/*
 * Shows the post feed in a RecyclerView and reloads it from the server when the view is created,
 * on every resume and on swipe-to-refresh. reloadPost checks connectivity, builds the apikey and
 * authkey headers from the fragment arguments and the stored AUTH_KEY preference, and starts a
 * CloudFetchPostTask. The task fetches the feeds endpoint off the main thread behind a blocking
 * progress dialog. Back on the main thread it updates the main activity's unread counters, turns
 * each feed entry into a Post and swaps in a new PostViewAdapter. A reply reporting an invalid API
 * key clears the stored credentials and opens the public post screen instead.
 */
package my.gov.zalnelor.myALUMNI.post;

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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.MainActivity;
import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.model.Post;
import my.gov.zalnelor.myALUMNI.publicpost.PublicPostActivity;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFragment extends Fragment {

    /**
     * Both keep these initial values unless onCreate finds arguments, which newInstance always
     * sets.
     */
    private String serverUrl = "";
    private String apiKey = "";

    /**
     * Replaced with a new adapter after each fetch that yields at least one post.
     */
    PostViewAdapter postAdapter;
    /**
     * Shared by every fetch task this fragment starts; the response code logged after a call is
     * read back from this object.
     */
    JSONParser jsonParser = new JSONParser();
    JSONObject jsonUser = null;
    RecyclerView recyclerView = null;
    SwipeRefreshLayout swipeContainer;

    /**
     * The framework recreates fragments through this constructor, which is why the configuration
     * travels in the arguments bundle.
     */
    public PostFragment() {
        // Required empty public constructor
    }

    /**
     * param1 is the server base URL, to which paths such as posts/feeds are appended directly, so
     * it has to end with a slash; param2 is the API key sent in the apikey header.
     */
    public static PostFragment newInstance(String param1, String param2) {
        PostFragment fragment = new PostFragment();
        Bundle args = new Bundle();
        args.putString("serverUrl", param1);
        args.putString("apiKey", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments survive recreation, so reading them here restores both values after the
        // fragment is rebuilt.
        if (getArguments() != null) {
            serverUrl = getArguments().getString("serverUrl");
            apiKey = getArguments().getString("apiKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_post, container, false);
        //Set ActionBar title

        if (this.getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle(R.string.announcement);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);

        // The list has no adapter until the first fetch that returns posts supplies one.
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);


        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The layout shows its spinner by itself when pulled; reloadPost has to stop it,
                // directly when offline and otherwise from the task's onPostExecute.
                reloadPost();
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Loads the feed as soon as the view exists, before any resume.
        reloadPost();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches again each time the fragment returns to the foreground.
        reloadPost();
    }

    /**
     * A null active network counts as offline, as does a network that exists but is not yet
     * connected.
     */
    public boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Fetches nothing when offline, so the list keeps whatever it showed before and the swipe
     * indicator stops.
     */
    private void reloadPost() {
        if (isConnected(getActivity().getApplicationContext())) {
            System.out.println("Fetching post from cloud");

            // Sent empty: the feed request carries no query parameters.
            HashMap<String,String> params = new HashMap<String,String>();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            HashMap<String,String> headers = new HashMap<>();
            headers.put("apikey", apiKey);
            // When no AUTH_KEY is stored, the authkey header is put with a null value.
            String authKey = preferences.getString("AUTH_KEY", null);
            // Prints only whether a key exists, never its value.
            System.out.println("authKey: "+(authKey != null ? "<hidden>" : null));
            headers.put("authkey", authKey);

            // The root view serves only as the context for the progress dialog.
            CloudFetchPostTask cloudFetchTask = new CloudFetchPostTask(recyclerView.getRootView(), params, headers);
            cloudFetchTask.execute();
        } else {
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * A new task is built for each reload, because an AsyncTask instance can be executed only
     * once.
     */
    private class CloudFetchPostTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        /**
         * Built when the task is created, from the serverUrl read in onCreate.
         */
        private String url = serverUrl + "posts/feeds";
        /**
         * Stays null when the server returned no body or a body that is not a JSON object;
         * onPostExecute then changes no list items.
         */
        private JSONObject jsonMain = null;
        private View view = null;
        HashMap<String,String> params = null;
        HashMap<String,String> headers = null;

        CloudFetchPostTask(View view, HashMap<String,String> params, HashMap<String,String> headers) {
            this.view = view;
            this.params = params;
            this.headers = headers;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it, or the screen is destroyed.
            pDialog = new ProgressDialog(this.view.getContext());
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(PostFragment.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs on the worker thread, since the blocking GET must not run on the main thread.
            String jsonStr = jsonParser.makeServiceCall(url, "GET", params, headers);

            Log.d("Response: ", "Code: " + jsonParser.getResponseCode() + " > " + jsonStr);

            if (jsonStr != null) {
                try {
                    // A parse failure is only logged, so an invalid body ends the same way as no
                    // body.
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

            // Shown after every fetch, before any check of the reply.
            Toast.makeText(getActivity().getApplicationContext(), "Terdapat data baru..", Toast.LENGTH_SHORT).show();

            ArrayList<Post> itemsList = new ArrayList<>();

            if (jsonMain != null) {
                try {
                    // feeds, unread_message and unread_notification are all required; a missing
                    // one throws JSONException before any post is parsed.
                    JSONArray jsonArray = jsonMain.getJSONArray("feeds");

                    int unreadMessage = jsonMain.getInt("unread_message");
                    int unreadNotification = jsonMain.getInt("unread_notification");
                    // The counters go to the activity from MainActivity.getInstance before the
                    // posts are parsed, so they update even when a later entry fails.
                    MainActivity mainActivity = MainActivity.getInstance();
                    mainActivity.updateCounter(unreadMessage, unreadNotification);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Every entry needs a user object with id, name, nicename and picture_url,
                        // and all the other keys read below; one missing key stops the loop, but
                        // entries already added are still shown because the catch falls through to
                        // the adapter step.
                        JSONObject c = jsonArray.getJSONObject(i);

                        Post dataModel = new Post();
                        dataModel.setId(c.getInt("id"));
                        dataModel.setUserId(c.getJSONObject("user").getInt("id"));
                        dataModel.setUserName(c.getJSONObject("user").getString("name"));
                        dataModel.setUserNicename(c.getJSONObject("user").getString("nicename"));
                        dataModel.setUserPictureUrl(c.getJSONObject("user").getString("picture_url"));

                        dataModel.setIndicator(c.getString("type"));
                        dataModel.setTitle(c.getString("title"));
                        dataModel.setContentHtml(c.getString("content_html"));
                        dataModel.setContentText(c.getString("content"));

                        JSONArray jsonPictures = c.getJSONArray("pictures");
                        // Only the first picture is kept; an empty array leaves contentPicture
                        // unset.
                        if (jsonPictures.length()>0) {
                            dataModel.setContentPicture(jsonPictures.getString(0));
                        }
                        dataModel.setDateCreated(c.getString("date_created"));

                        dataModel.setTotalLikes(c.getInt("total_likes"));
                        dataModel.setLikeStatus(c.getBoolean("like_status"));
                        dataModel.setTotalComments(c.getInt("total_comments"));
                        dataModel.setShareUrl(c.getString("share_url"));

                        itemsList.add(dataModel);
                    }
                } catch (JSONException e) {
                    // Reached for a malformed feed and also for an error reply, which carries
                    // status and message instead of feeds.
                    e.printStackTrace();
                    try {
                        // The status compares case-insensitively, so "FAILED" also matches, while
                        // the message prefix must match exactly.
                        if (jsonMain.has("status") && "failed".equalsIgnoreCase(jsonMain.getString("status"))) {
                            if (jsonMain.getString("message").startsWith("Invalid API Key")) {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                                SharedPreferences.Editor editor = preferences.edit();
                                // Both stored credentials are overwritten with empty strings, not
                                // removed.
                                editor.putString("AUTH_JSON_USER", "");
                                editor.putString("AUTH_KEY", "");
                                editor.apply();

                                // The early return below skips the cleanup at the end of
                                // onPostExecute, so the dialog is dismissed here.
                                if (pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }

                                // This fragment's activity is not finished, so it stays behind the
                                // public post screen.
                                Intent intent = new Intent(getActivity(), PublicPostActivity.class);
                                startActivity(intent);
                                return;
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                // An empty result keeps the current adapter.
                if (itemsList.size()>0) {
                    // A new adapter is built around the fresh list instead of updating the old one
                    // in place.
                    postAdapter = new PostViewAdapter(getActivity(), itemsList, serverUrl, apiKey);
                    recyclerView.removeAllViews();
                    recyclerView.setAdapter(postAdapter);
                }
            }

            // The refresh spinner stops on every outcome, like the dialog.
            swipeContainer.setRefreshing(false);
            // isShowing keeps dismiss from being called on a dialog that is no longer shown.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

}
