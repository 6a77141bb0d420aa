/*
 * Binds a list of Post items to feed rows in a RecyclerView, filling each row with the date, a
 * shared-by note, the author, the HTML body, the images, and the like and comment counts. Each
 * ViewHolder sets up its click listeners once in its constructor. The listeners read row fields
 * (userId, jsonPerson, feedId, likeStatus) that onBindViewHolder rewrites on every bind, so a tap
 * acts on the post the row shows now. A like tap or the flag menu item starts an AsyncTask that
 * POSTs to serverUrl with apikey and authkey headers through the adapter's single JSONParser, then
 * reads that parser's response code on the main thread. A successful like call flips the holder's
 * icon and count and stores them back into the Post.
 */
package my.gov.zalnelor.myALUMNI.feed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.model.Post;
import my.gov.zalnelor.myALUMNI.search.PersonDetailsActivity;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedViewAdapter extends RecyclerView.Adapter<FeedViewAdapter.ViewHolder> {

    /**
     * serverUrl is the base for both task URLs and is passed on to the person and post detail
     * screens; apiKey goes out both as an extra and as the apikey request header.
     */
    private String serverUrl ="";
    private String apiKey ="";
    /**
     * One parser serves every task this adapter starts, and each onPostExecute decides success
     * from the response code last stored in this shared instance.
     */
    JSONParser jsonParser = new JSONParser();
    /**
     * Only the ViewHolder constructor reads this, so it affects rows as they are created; it is
     * private and set only by the constructor.
     */
    private boolean enableFlag = false;

    Context mContext;
    /**
     * The caller's list reference itself is kept, not a copy, so clear and addAll change the
     * caller's list as well.
     */
    List<Post> itemsList;

    public FeedViewAdapter(Context context, List<Post> feedsList, String SERVER_URL, String API_KEY, boolean enableFlag){
        mContext = context;
        itemsList = feedsList;
        serverUrl = SERVER_URL;
        apiKey = API_KEY;
        this.enableFlag = enableFlag;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false gives the row the parent's layout
        // params while leaving it to RecyclerView to add the view.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_row_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        Post item = itemsList.get(position);

        String dateOfPost = "";
        // Both formats use the device locale. The source is a 24-hour timestamp and the output is
        // 12-hour with an AM/PM marker, so an hour of 14 is shown as 02 PM and the month appears
        // as a short name.
        SimpleDateFormat srcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat destDateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
        // If parsing fails, dateOfPost stays empty and the time view is cleared, so a recycled row
        // never keeps another post's time.
        try {
            dateOfPost = destDateFormat.format(srcDateFormat.parse(item.getDateCreated()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.tvTime.setText(dateOfPost);

        // Only the two share types show the top note; every other type hides it, which also clears
        // a note left visible by a recycled row.
        if("activity_share".equalsIgnoreCase(item.getType()) || "post_share".equalsIgnoreCase(item.getType())){
            holder.layoutTopNote.setVisibility(View.VISIBLE);
            holder.tvTopName.setText(item.getSharedBy());
            // The shared label comes from resources and is lowercased with the default locale
            // before display.
            holder.tvTopNote.setText(mContext.getResources().getString(R.string.shared).toLowerCase());
        }else{
            holder.layoutTopNote.setVisibility(View.GONE);
        }

        holder.tvAuthorName.setText(item.getUserNicename());

        // A null or empty picture URL hides the avatar instead of loading.
        if(item.getUserPictureUrl() == null || "".equalsIgnoreCase(item.getUserPictureUrl())){

            holder.ivAuthorPicture.setVisibility(View.GONE);

        }else{

            try{

                String imageUrl  = item.getUserPictureUrl();

                // Use Picasso to load the image
                Picasso.get()
                        .load(imageUrl)
                        .fit()
                        .into(holder.ivAuthorPicture);
                // A recycled row may have hidden it for an author without a picture.
                holder.ivAuthorPicture.setVisibility(View.VISIBLE);

            }catch (Exception e){
                holder.ivAuthorPicture.setVisibility(View.GONE);
                // Any exception thrown while starting the load hides the avatar; the log tag and
                // text are the same ones the tasks use for parse errors.
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }

        }

        // A non-announcement row has its drawable cleared so a recycled row does not keep the
        // announcement icon.
        if("announcement".equalsIgnoreCase(item.getIndicator())){
            holder.ivIndicator.setImageResource(R.drawable.ic_announcement);
        }else{
            holder.ivIndicator.setImageDrawable(null);
        }

        // Android N and later take the explicit legacy mode; older versions only have the
        // one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.tvContentText.setText(Html.fromHtml(item.getContentText(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.tvContentText.setText(Html.fromHtml(item.getContentText()));
        }

        // The content image follows the same rule as the avatar: no URL means the view is hidden,
        // and a URL makes it visible again.
        if(item.getContentPicture() == null || "".equalsIgnoreCase(item.getContentPicture())){

            holder.ivContentPicture.setVisibility(View.GONE);

        }else{

            try{

                // Get the dimensions of the view
                DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
                // The target size comes from the screen, not the view. For example, a 1080 by 1920
                // pixel display asks Picasso for 1070 by 640, which centerCrop then fills.
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;

                String imageUrl  = item.getContentPicture();

                // Use Picasso to load the image
                Picasso.get()
                        .load(imageUrl)
                        .resize(width-10, height/3)
                        .centerCrop()
                        .into(holder.ivContentPicture);
                holder.ivContentPicture.setVisibility(View.VISIBLE);

            }catch (Exception e){
                holder.ivContentPicture.setVisibility(View.GONE);
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }
        }

        // These holder fields are what the constructor's listeners read, so they must be refreshed
        // on every bind for taps to act on the current post.
        holder.userId = item.getUserId();

        // A new object is built on each bind so the author screen gets this post's id, display
        // name, nicename and picture URL. A put that fails is only printed, leaving a partly
        // filled object.
        holder.jsonPerson = new JSONObject();
        try {

            holder.jsonPerson.put("id", item.getUserId());
            holder.jsonPerson.put("display_name", item.getUserName());
            holder.jsonPerson.put("user_nicename", item.getUserNicename());
            holder.jsonPerson.put("picture_url", item.getUserPictureUrl());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.feedId = item.getId();
        // likeStatus decides both the icon now and which status value the next like tap sends.
        holder.likeStatus = item.getLikeStatus();
        if(item.getLikeStatus())
            holder.ivLikes.setImageResource(R.drawable.icon_post_like_active);
        else
            holder.ivLikes.setImageResource(R.drawable.icon_post_like_default);

        // Concatenating with an empty string turns the int counts into text; the likes task later
        // parses this text back to an int.
        holder.tvLikeCount.setText(""+item.getTotalLikes());

        holder.tvCommentCount.setText(""+item.getTotalComments());

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    /**
     * Empties the shared list and then tells the view to rebind everything.
     */
    public void clear() {
        itemsList.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends after the existing items, so paging can add to a feed without clearing it first.
     */
    public void addAll(List<Post> items) {
        itemsList.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * It is an inner, non-static class, so its listeners can use the adapter's serverUrl, apiKey,
     * mContext, itemsList and enableFlag directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout layoutTopNote;
        private TextView tvTopName;
        private TextView tvTopNote;
        private CircleImageView ivAuthorPicture;
        private TextView tvAuthorName;
        private TextView tvTime;
        private ImageView ivIndicator;
        private TextView tvContentText;
        private ImageView ivContentPicture;
        private ImageView ivLikes;
        private TextView tvLikeCount;
        private TextView tvCommentCount;
        private ImageView ivMore;

        /**
         * These defaults hold only until the first bind overwrites them.
         */
        private int userId = 0;
        private JSONObject jsonPerson = null;

        private int feedId = 0;
        private boolean likeStatus = false;

        public ViewHolder(View itemView) {
            super(itemView);

            layoutTopNote = (LinearLayout) itemView.findViewById(R.id.layoutTopNote);
            tvTopName = (TextView) itemView.findViewById(R.id.tvTopName);
            tvTopNote = (TextView) itemView.findViewById(R.id.tvTopNote);

            ivAuthorPicture = (CircleImageView) itemView.findViewById(R.id.ivAuthor);
            tvAuthorName = (TextView) itemView.findViewById(R.id.tvAuthorName);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            ivIndicator = (ImageView) itemView.findViewById(R.id.ivIndicator);
            tvContentText = (TextView) itemView.findViewById(R.id.tvAuthorPost);
            ivContentPicture = (ImageView) itemView.findViewById(R.id.ivAuthorPost);
            ivLikes = (ImageView) itemView.findViewById(R.id.ivLike);
            tvLikeCount = (TextView) itemView.findViewById(R.id.tvLikeCount);
            tvCommentCount = (TextView) itemView.findViewById(R.id.tvCommentCount);
            ivMore = (ImageView) itemView.findViewById(R.id.ivMore);

            // Opens the author's details with the JSON built at bind time. The activity is started
            // from the adapter's context, not from the clicked view's context.
            ivAuthorPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myIntent = new Intent(view.getContext(),PersonDetailsActivity.class);
                    myIntent.putExtra("server_url",serverUrl);
                    myIntent.putExtra("api_key",apiKey);
                    myIntent.putExtra("json_person",jsonPerson.toString());
                    myIntent.putExtra("id", userId);
                    mContext.startActivity(myIntent);
                }
            });

            // The more button is only ever set to visible here; when enableFlag is false it keeps
            // whatever visibility the row layout gives it.
            if(enableFlag){
                ivMore.setVisibility(View.VISIBLE);
            }
            // The listener is attached even when the button is not made visible, so the layout's
            // own visibility decides whether it can be tapped.
            ivMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    PopupMenu popupMenu = new PopupMenu(view.getContext(), ivMore);
                    popupMenu.getMenuInflater().inflate(R.menu.menu_feed_more, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // The auth key is read fresh on each menu choice. If none is stored,
                            // getString returns null and that null goes into the authkey header.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                            String cachedAuthKey = prefs.getString("AUTH_KEY", null);

                            // Only the flag item starts a request. Every item returns true, so any
                            // menu click counts as handled.
                            if(item.getItemId() == R.id.menuFlag){

                                HashMap<String,String> parameters = new HashMap<String,String>();
                                parameters.put("feed_id",""+feedId);

                                HashMap<String,String> requestHeaders = new HashMap<String,String>();
                                requestHeaders.put("apikey",apiKey);
                                requestHeaders.put("authkey",cachedAuthKey);

                                // The flag task gets the adapter's context for its dialog, which
                                // the task then casts to LifecycleOwner.
                                new CloudUpdateFlagTask(mContext, parameters, requestHeaders, ViewHolder.this).execute();

                            }

                            return true;
                        }
                    });

                    popupMenu.show();

                }
            });

            // Tapping the like icon sends the opposite of the row's current state. The holder's
            // state and icon change only after the server confirms with HTTP 200 and a JSON body.
            ivLikes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    HashMap<String,String> parameters = new HashMap<String,String>();
                    parameters.put("feed_id",""+feedId);

                    // Status 0 removes a like and 1 adds one; for example, a row bound with
                    // likeStatus true sends 0.
                    if(likeStatus){
                        parameters.put("status","0");
                    }else{
                        parameters.put("status","1");
                    }

                    // This reaches the same default preferences as mContext, through the
                    // application context of the tapped view.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext().getApplicationContext());
                    String cachedAuthKey = prefs.getString("AUTH_KEY", null);

                    HashMap<String,String> requestHeaders = new HashMap<String,String>();
                    requestHeaders.put("apikey",apiKey);
                    requestHeaders.put("authkey",cachedAuthKey);

                    // The clicked view is passed in, and the task builds its progress dialog from
                    // that view's context.
                    new CloudUpdateLikesTask(view, parameters, requestHeaders, ViewHolder.this).execute();

                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position is read when the click happens, not captured at bind time. This
                    // keeps the click tied to the row's current place after items are added or
                    // removed.
                    // A row tapped while the list changes, before the next layout, has no position.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The Post at the current adapter position is read from the shared list, so
                    // the post opened matches what the row shows after list changes.
                    Post item = itemsList.get(getAdapterPosition());
                    try{
                        Intent myIntent = new Intent(view.getContext(), FeedDetailsActivity.class);
                        myIntent.putExtra("server_url",serverUrl);
                        myIntent.putExtra("api_key",apiKey);
                        // Passing a Post directly as an extra requires Post to be Parcelable or
                        // Serializable.
                        myIntent.putExtra("post",item);
                        mContext.startActivity(myIntent);
                    }catch (Throwable th){
                        // Any failure while building or starting the intent, including one thrown
                        // by the extra, is shown to the user as a short toast.
                        Toast.makeText(view.getContext(), "Error: "+th.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Reports a post through the flags endpoint. It shows a blocking dialog, sends the request off
     * the main thread, and then only reports the result; the row itself is not changed.
     */
    private class CloudUpdateFlagTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pDialog;
        /**
         * The URL is fixed when the task is constructed, and the path is appended directly to
         * serverUrl, so any separator must already end serverUrl.
         */
        private String url = serverUrl+"activities/flags/add";
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String,String> params = null;
        HashMap<String,String> headers = null;
        FeedViewAdapter.ViewHolder viewHolder = null;

        CloudUpdateFlagTask(Context context, HashMap<String,String> params, HashMap<String,String> headers, FeedViewAdapter.ViewHolder viewHolder) {
            this.context = context;
            this.params = params;
            this.headers = headers;
            this.viewHolder = viewHolder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            // The dialog cannot be cancelled, so the user cannot interact until onPostExecute
            // dismisses it, or the screen is destroyed.
            pDialog.setCancelable(false);
            pDialog.show();
            // mContext must be a LifecycleOwner here, because the cast throws ClassCastException
            // otherwise.
            TaskLifecycle.cancelOnDestroy((LifecycleOwner) mContext, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            Log.d("Request URL: ", url);
            // Only header names are logged, the values hold the keys
            Log.d("Request Headers: ", headers.keySet().toString());
            Log.d("Request Params: ", params.toString());
            // The POST blocks this background thread. A null result leaves jsonMain null, and so
            // does a body that is not a JSON object.
            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);
            Log.d("Response: ", "Code: " + jsonParser.getResponseCode() + " > "+ jsonStr);

            // Parsing happens here, off the main thread, so onPostExecute only inspects the parsed
            // object.
            if (jsonStr != null) {
                try {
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

            try {
                // Only HTTP 200 with a body parsed as JSON counts as success; a report leaves the
                // row's likes as they are. Every other outcome closes the dialog and returns.
                if(jsonParser.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    if(jsonMain == null) {

                        System.out.println("Error: No data receive..");

                        // Dismiss the progress dialog
                        if (pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        return;
                    }else{
                        System.out.println("Successful..");
                    }
                }else{

                    // A server message is shown only when the error body has a "status" key; a
                    // missing "message" reads as empty.
                    if(jsonMain != null && jsonMain.has("status")){
                        Toast.makeText(context.getApplicationContext(), jsonMain.optString("message"), Toast.LENGTH_LONG).show();
                        System.out.println(jsonMain.getString("status")+": "+jsonMain.optString("message"));
                    }else{
                        // Without a status key the response code is printed instead, and the user
                        // sees no toast.
                        if(jsonParser != null){
                            System.out.println("Error: "+jsonParser.getResponseCode());
                        }
                    }

                    // Dismiss the progress dialog
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }

                    return;
                }

            }catch(JSONException e){
                e.printStackTrace();
                return;
            }

            // Dismiss the progress dialog
            if (pDialog.isShowing()){
                pDialog.dismiss();
            }
        }

    }

    /**
     * Toggles the like on a post and, once the server confirms, updates the row that made the
     * request and its backing Post.
     */
    private class CloudUpdateLikesTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pDialog;
        /**
         * As with flags, the path is appended directly to serverUrl when the task is created.
         */
        private String url = serverUrl+"activities/favorites";
        private JSONObject jsonMain = null;
        private View view = null;
        HashMap<String,String> params = null;
        HashMap<String,String> headers = null;
        FeedViewAdapter.ViewHolder viewHolder = null;

        CloudUpdateLikesTask(View view, HashMap<String,String> params, HashMap<String,String> headers, FeedViewAdapter.ViewHolder viewHolder) {
            this.view = view;
            this.params = params;
            this.headers = headers;
            this.viewHolder = viewHolder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(view.getContext());
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            // The dialog is built from the tapped view's context, but the lifecycle binding uses
            // mContext, which must also be a LifecycleOwner.
            TaskLifecycle.cancelOnDestroy((LifecycleOwner) mContext, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            Log.d("Request URL: ", url);
            // Only header names are logged, the values hold the keys
            Log.d("Request Headers: ", headers.keySet().toString());
            Log.d("Request Params: ", params.toString());
            // This uses the same shared parser as the flag task; the status param carries the 0 or
            // 1 chosen at tap time.
            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);
            Log.d("Response: ", "Code: " + jsonParser.getResponseCode() + " > "+ jsonStr);

            if (jsonStr != null) {
                try {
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

            try {
                // Success requires HTTP 200 and a body that parsed as JSON. Only that path goes on
                // to change the row.
                if(jsonParser.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    if(jsonMain == null) {

                        System.out.println("Error: No data receive..");

                        // Dismiss the progress dialog
                        if (pDialog.isShowing()){
                            pDialog.dismiss();
                        }
                        return;
                    }else{
                        System.out.println("Successful..");
                    }
                }else{

                    // Likes errors are checked for a code key instead of status, and they are only
                    // printed, not shown to the user.
                    if(jsonMain != null && jsonMain.has("code")){
                        System.out.println(jsonMain.getString("code")+": "+jsonMain.optString("message"));
                    }else{
                        if(jsonParser != null){
                            System.out.println("Error: "+jsonParser.getResponseCode());
                        }
                    }

                    // Dismiss the progress dialog
                    if(pDialog.isShowing()){
                        pDialog.dismiss();
                    }

                    return;
                }

            } catch(JSONException e){
                e.printStackTrace();
                return;
            }

            // The count is read back from the view rather than from the Post, so it reflects what
            // the row currently shows.
            int totalLikesCount = Integer.parseInt(viewHolder.tvLikeCount.getText().toString());

            // When unliking, the count never drops below zero; a shown 0 stays 0 while the icon
            // and state still switch to not liked.
            if(viewHolder.likeStatus){
                if(totalLikesCount > 0){
                    totalLikesCount = totalLikesCount-1;
                    viewHolder.tvLikeCount.setText(totalLikesCount+"");
                }
                viewHolder.likeStatus = false;
                viewHolder.ivLikes.setImageResource(R.drawable.icon_post_like_default);
            }else{
                // When liking, the count goes up by one; for example, 5 becomes 6 and the icon
                // switches to active.
                totalLikesCount = totalLikesCount+1;
                viewHolder.tvLikeCount.setText(totalLikesCount+"");
                viewHolder.likeStatus = true;
                viewHolder.ivLikes.setImageResource(R.drawable.icon_post_like_active);
            }
            // The row's Post keeps the new state, so a rebind after scrolling shows it too.
            int position = viewHolder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemsList.get(position).setLikeStatus(viewHolder.likeStatus);
                itemsList.get(position).setTotalLikes(totalLikesCount);
            }

            // Dismiss the progress dialog
            if(pDialog.isShowing()){
                pDialog.dismiss();
            }
        }
    }
}
