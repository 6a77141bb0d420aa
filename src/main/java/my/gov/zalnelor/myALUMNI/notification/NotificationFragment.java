/*
 * Lists the signed-in user's notifications and refreshes them on first display, on resume, and on
 * swipe. The server URL and API key come in through the arguments as in the login dialog.
 * reloadNotifications sends them, with the AUTH_KEY that the login dialog stores in default
 * preferences, to CloudFetchNotificationTask. The task GETs serverUrl + "notifications" and, on
 * the UI thread, builds Notification objects, each with a Post. It passes the unread counts to
 * MainActivity and puts a new adapter on listView. On first display, onCreateView and then
 * onResume each call reloadNotifications, so two fetches start.
 */
package my.gov.zalnelor.myALUMNI.notification;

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
import android.view.LayoutInflater;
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
import my.gov.zalnelor.myALUMNI.model.Notification;
import my.gov.zalnelor.myALUMNI.model.Post;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment {

    SwipeRefreshLayout swipeContainer;

    private String serverUrl = "";
    private String apiKey = "";
    JSONParser jsonParser = new JSONParser();
    JSONObject jsonUser = null;
    ListView listView = null;
    /**
     * Replaced on every fetch result. The adapter built from it is the one the list shows and the
     * click listener reads.
     */
    ArrayList<Notification> arrayList = null;

    public static NotificationFragment newInstance(String serverUrl,String apiKey) {
        NotificationFragment frag = new NotificationFragment();
        Bundle args = new Bundle();
        args.putString("serverUrl", serverUrl);
        args.putString("apiKey", apiKey);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverUrl = getArguments() != null ? getArguments().getString("serverUrl") : "";
        apiKey = getArguments() != null ? getArguments().getString("apiKey") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.notification);
        }

        listView = (ListView) view.findViewById(R.id.listView);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The indicator is cleared after 4000 ms whatever the outcome. A fetch that yields
                // rows clears it earlier in onPostExecute.
                reloadNotifications();
                // Stop the refresh indicator after a fixed delay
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

        reloadNotifications();

        return view;
    }

    /**
     * Returns true only when an active network exists and reports connected; a null active network
     * counts as offline.
     */
    public boolean isConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()){
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadNotifications();
    }

    private void reloadNotifications() {
        // Offline, nothing is fetched and the current rows stay. getActivity must be non-null
        // here, which holds while the fragment is attached.
        if (isConnected(getActivity().getApplicationContext())) {
            System.out.println("Fetching post from cloud");
            HashMap<String, String> params = new HashMap<>();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // Before any login has stored a key, this is null, and the null goes into the header
            // map as is.
            String authKey = sp.getString("AUTH_KEY", null);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("apikey", apiKey);
            headers.put("authkey", authKey);
            // params stays empty; the request carries only the two headers.
            new CloudFetchNotificationTask(getContext(), params, headers).execute();
        }
    }

    /*
     *
     * Fetch notifications from server
     *
     */
    private class CloudFetchNotificationTask extends AsyncTask<Void, Void, Void> {

        //progress bar
        private ProgressDialog pDialog;
        /**
         * Built when the task is constructed from the serverUrl set in onCreate, with
         * "notifications" appended directly.
         */
        private String url = serverUrl + "notifications";
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudFetchNotificationTask(Context context, HashMap<String, String> params, HashMap<String, String> headers) {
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
            TaskLifecycle.cancelOnDestroy(NotificationFragment.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Making a request to url and getting response
            String jsonStr = jsonParser.makeServiceCall(url, "GET", params, headers);

            // On no response or unparseable text jsonMain stays null. onPostExecute then skips all
            // list work and only dismisses the progress dialog.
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

            // arrayList is reset before parsing, so a failure before the loop leaves it empty and
            // the adapter below is not replaced.
            arrayList = new ArrayList<>();
            if (jsonMain != null) {
                try {
                    // Any missing required key throws JSONException. The catch ends parsing, but
                    // notifications added before the failure stay in arrayList, so a partly parsed
                    // list is still shown. The unread counts reach MainActivity only if both are
                    // read before any failure.
                    JSONArray notifications = jsonMain.getJSONArray("notifications");
                    int unreadMessage = jsonMain.getInt("unread_message");
                    int unreadNotification = jsonMain.getInt("unread_notification");
                    MainActivity.getInstance().updateCounter(unreadMessage, unreadNotification);
                    arrayList = new ArrayList<>();
                    for (int i = 0; i < notifications.length(); i++) {
                        JSONObject object = notifications.getJSONObject(i);
                        Notification notification = new Notification();
                        // id, item_id and is_new must be numbers. The user object must contain id,
                        // name, nicename and picture_url; all are read without has checks.
                        notification.setId(object.getInt("id"));
                        notification.setUserId(object.getJSONObject("user").getInt("id"));
                        notification.setName(object.getJSONObject("user").getString("name"));
                        notification.setNicename(object.getJSONObject("user").getString("nicename"));
                        notification.setPictureUrl(object.getJSONObject("user").getString("picture_url"));
                        notification.setComponentName(object.getString("component_name"));
                        notification.setComponentAction(object.getString("component_action"));
                        notification.setItemId(object.getInt("item_id"));
                        notification.setDateCreated(object.getString("date_created"));
                        notification.setIsNew(object.getInt("is_new"));
                        // Every notification gets a Post, left empty when there is no feed or it
                        // is null, so the details screen always receives one.
                        Post post = new Post();
                        // isNull is true both when feed is absent and when it is JSON null.
                        if (!object.isNull("feed")) {
                            JSONObject feed = object.getJSONObject("feed");
                            // Inside feed, picture_url, share_url and shared_by are optional;
                            // every other field read here is required and throws if absent.
                            post.setId(feed.getInt("id"));
                            post.setUserId(feed.getJSONObject("user").getInt("id"));
                            post.setUserName(feed.getJSONObject("user").getString("name"));
                            post.setUserNicename(feed.getJSONObject("user").getString("nicename"));
                            if (feed.getJSONObject("user").has("picture_url")) {
                                post.setUserPictureUrl(feed.getJSONObject("user").getString("picture_url"));
                            }
                            post.setContentHtml(feed.getString("content_html"));
                            post.setContentText(feed.getString("content"));
                            JSONArray pictures = feed.getJSONArray("pictures");
                            // Only the first picture is kept; an empty pictures array leaves the
                            // content picture unset.
                            if (pictures.length() > 0) {
                                post.setContentPicture(pictures.getString(0));
                            }
                            post.setDateCreated(feed.getString("date_created"));
                            post.setTotalLikes(feed.getInt("total_likes"));
                            post.setLikeStatus(feed.getBoolean("like_status"));
                            post.setTotalComments(feed.getInt("total_comments"));
                            if (feed.has("share_url")) {
                                post.setShareUrl(feed.getString("share_url"));
                            }
                            // shared_by without nicename leaves sharedBy unset.
                            if (feed.has("shared_by") && feed.getJSONObject("shared_by").has("nicename")) {
                                post.setSharedBy(feed.getJSONObject("shared_by").getString("nicename"));
                            }
                        }
                        notification.setPost(post);
                        arrayList.add(notification);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only a non-empty result replaces the adapter and click listener; an empty or
                // failed fetch leaves the list view as it was.
                if (arrayList != null && arrayList.size() > 0) {
                    NotificationAdapter adapter = new NotificationAdapter(context, arrayList);
                    listView.setAdapter(adapter);

                    // Open the notification details on item click
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The row is looked up by position in the adapter it was set with, so
                            // a failed or empty refresh that keeps the old rows keeps their clicks
                            // right.
                            Notification notification = (Notification)(parent.getItemAtPosition(position));
                            // The details screen receives the server URL, API key, the
                            // notification id as nid, and the Post built during parsing.
                            Intent intent = new Intent(view.getContext(), NotificationDetailsActivity.class);
                            intent.putExtra("server_url", serverUrl);
                            intent.putExtra("api_key", apiKey);
                            intent.putExtra("nid", notification.getId());
                            intent.putExtra("post", notification.getPost());
                            startActivity(intent);
                        }
                    });
                    // Clears the swipe indicator as soon as rows are shown.
                    swipeContainer.setRefreshing(false);
                }
            }

            // Runs on every path, including a null body and a parse failure, so the progress
            // dialog opened in onPreExecute is always dismissed here.
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }
}
