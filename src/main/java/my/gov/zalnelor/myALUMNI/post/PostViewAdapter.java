/*
 * Binds feed posts to the rows of a RecyclerView and handles taps on each row. The author picture
 * opens the person details screen, the like icon toggles a like on the server, and the rest of the
 * row opens the post details. onBindViewHolder copies the user id, a small JSON description of the
 * author, the feed id and the like state into the ViewHolder, where the click listeners set up
 * once in its constructor read them. A like tap starts a CloudUpdateLikesTask that posts to the
 * favorites endpoint. On an HTTP 200 reply with a JSON body, the task flips the icon and count in
 * the row and in the backing Post.
 */
package my.gov.zalnelor.myALUMNI.post;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class PostViewAdapter extends RecyclerView.Adapter<PostViewAdapter.ViewHolder> {
    Context mContext;
    /**
     * Kept as the same reference the caller passed, so clear and addAll also change the caller's
     * list.
     */
    List<Post> itemsList;
    private String serverUrl = "";
    private String apiKey = "";
    /**
     * Shared by every like task from this adapter; each task reads the response code back from it
     * after its call.
     */
    JSONParser jsonParser = new JSONParser();

    /**
     * An inner, non-static class, so its listeners reach the adapter's serverUrl, apiKey,
     * itemsList and mContext.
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
        /**
         * userId, jsonPerson, feedId and likeStatus describe the bound post and are rewritten on
         * every bind; the listeners read them at tap time, so they act on the post the row shows
         * now.
         */
        private int userId = 0;
        private JSONObject jsonPerson = null;

        private int feedId = 0;
        /**
         * Also updated by a successful like task, and decides whether the next tap sends status 0
         * or 1.
         */
        private boolean likeStatus = false;
        private ImageView ivLikes;
        private TextView tvLikeCount;
        private TextView tvCommentCount;

        public ViewHolder(View itemView){
            super(itemView);

            layoutTopNote = itemView.findViewById(R.id.layoutTopNote);
            tvTopName  = itemView.findViewById(R.id.tvTopName);
            tvTopNote  = itemView.findViewById(R.id.tvTopNote);

            ivAuthorPicture =  itemView.findViewById(R.id.ivAuthor);
            tvAuthorName  = itemView.findViewById(R.id.tvAuthorName);
            tvTime  = itemView.findViewById(R.id.tvTime);
            ivIndicator =  itemView.findViewById(R.id.ivIndicator);
            tvContentText =  itemView.findViewById(R.id.tvAuthorPost);
            ivContentPicture =  itemView.findViewById(R.id.ivAuthorPost);

            ivLikes  = itemView.findViewById(R.id.ivLike);
            tvLikeCount  = itemView.findViewById(R.id.tvLikeCount);
            tvCommentCount  = itemView.findViewById(R.id.tvCommentCount);

            //Author Picture
            ivAuthorPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // jsonPerson is set in every bind, so it is present once the row shows a post.
                    Intent intent = new Intent(v.getContext(), PersonDetailsActivity.class);
                    intent.putExtra("server_url", serverUrl);
                    intent.putExtra("api_key", apiKey);
                    intent.putExtra("json_person", jsonPerson.toString());
                    intent.putExtra("id", userId);
                    mContext.startActivity(intent);
                }
            });

            //Button Like : Add/Delete
            ivLikes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Going by the listener's Add/Delete note, status 1 adds a like and status 0
                    // removes it: a liked post sends 0 and an unliked one sends 1.
                    HashMap<String,String> params = new HashMap<>();
                    params.put("feed_id", ""+feedId);
                    if (likeStatus) { //true
                        params.put("status","0");
                    } else {    //false
                        params.put("status","1");
                    }

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(v.getContext().getApplicationContext());
                    String authKey = preferences.getString("AUTH_KEY", null);
                    HashMap<String,String> headers = new HashMap<>();
                    headers.put("apikey", apiKey);
                    headers.put("authkey", authKey);
                    // The holder is passed along so the task can update this row's icon and count
                    // when the reply arrives.
                    CloudUpdateLikesTask cloudUpdateLikesTask = new CloudUpdateLikesTask(v, params, headers, ViewHolder.this);
                    cloudUpdateLikesTask.execute();
                }
            });

            //Action Click Post
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tapped while the list changes, before the next layout, has no position.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Adapter positions index itemsList directly, because the adapter counts and
                    // binds from that same list.
                    Post post = itemsList.get(getAdapterPosition());

                    try {
                        Intent intent = new Intent(v.getContext(), PostDetailsActivity.class);
                        intent.putExtra("server_url", serverUrl);
                        intent.putExtra("api_key", apiKey);
                        // Putting a Post as an extra requires it to be Serializable or Parcelable;
                        // any failure while building or starting the intent is shown as a toast
                        // instead of crashing.
                        intent.putExtra("post", post);
                        mContext.startActivity(intent);
                    } catch (Throwable e) {
                        Toast.makeText(v.getContext(), "Error: " + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public PostViewAdapter(Context context, List<Post> list, String serverUrl, String apiKey) {
        this.mContext = context;
        this.itemsList = list;
        this.serverUrl = serverUrl;
        this.apiKey = apiKey;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, since the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_row_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Post post = itemsList.get(position);

        // Same conversion as the comment rows: 14:07:00 becomes 02:07 PM; an unparseable time
        // leaves the field empty.
        SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat target = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
        String sTime = "";
        try {
            sTime = target.format(src.parse(post.getDateCreated()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.tvTime.setText(sTime);
        holder.tvAuthorName.setText(post.getUserNicename());

        // A null or empty picture URL hides the author picture.
        if (post.getUserPictureUrl() != null && !"".equalsIgnoreCase(post.getUserPictureUrl())) {
            try {
                String pictureUrl = post.getUserPictureUrl();
                Picasso.get()
                        .load(pictureUrl)
                        .fit()
                        .into(holder.ivAuthorPicture);
                // A recycled holder may have hidden it for an author without a picture.
                holder.ivAuthorPicture.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                holder.ivAuthorPicture.setVisibility(View.GONE);
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }
        } else {
            holder.ivAuthorPicture.setVisibility(View.GONE);
        }

        // Only the announcement type gets an icon; any other type clears it, so a recycled row
        // does not keep an old one.
        if (post.getIndicator()!=null && "announcement".equalsIgnoreCase(post.getIndicator())) {
            holder.ivIndicator.setImageResource(R.drawable.ic_announcement);
        } else {
            holder.ivIndicator.setImageDrawable(null);
        }

        // The form of Html.fromHtml that takes a mode flag exists from API 24 (N); older versions
        // use the one-argument form. Either way the text is parsed as HTML, so any markup or
        // entities in it are rendered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.tvContentText.setText(Html.fromHtml(post.getContentText(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.tvContentText.setText(Html.fromHtml(post.getContentText()));
        }

        if (post.getContentPicture() != null && !"".equalsIgnoreCase(post.getContentPicture())) {
            try {
                // The picture is resized to the screen width minus 10 pixels by a third of the
                // screen height, then center-cropped; a 1080 by 2340 screen gives 1070 by 780.
                DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;

                String pictureUrl = post.getContentPicture();
                Picasso.get()
                        .load(pictureUrl)
                        .resize(width-10, height/3)
                        .centerCrop()
                        .into(holder.ivContentPicture);
                holder.ivContentPicture.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                holder.ivContentPicture.setVisibility(View.GONE);
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }
        } else {
            holder.ivContentPicture.setVisibility(View.GONE);
        }

        holder.userId = post.getUserId(); //Add User ID
        // Built fresh on each bind from the bound post, so the person details screen receives the
        // author of the post the row shows.
        holder.jsonPerson = new JSONObject();
        try {
            holder.jsonPerson.put("id", post.getUserId());
            holder.jsonPerson.put("display_name", post.getUserName());
            holder.jsonPerson.put("user_nicename", post.getUserNicename());
            holder.jsonPerson.put("picture_url", post.getUserPictureUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.feedId = post.getId();
        holder.likeStatus = post.getLikeStatus();
        // Icon and count are set on every bind, because a recycled row may still show another
        // post's like state.
        if (post.getLikeStatus()) {
            holder.ivLikes.setImageResource(R.drawable.icon_post_like_active);
        } else {
            holder.ivLikes.setImageResource(R.drawable.icon_post_like_default);
        }
        holder.tvLikeCount.setText(""+post.getTotalLikes());
        holder.tvCommentCount.setText(""+post.getTotalComments());
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    public void clear() {
        // Empties the list in place and redraws every row.
        itemsList.clear();
        notifyDataSetChanged();
    }

    public void addAll(List<Post> list) {
        // Appends to the list in place and redraws every row, not only the inserted range.
        itemsList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Sends one like or unlike request for one row; a new task is built per tap because an
     * AsyncTask runs once.
     */
    private class CloudUpdateLikesTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        /**
         * The path is appended directly to serverUrl, which therefore has to end with a slash.
         */
        private String url = serverUrl + "activities/favorites";
        private JSONObject jsonMain = null;
        private View view = null;
        HashMap<String,String> params = null;
        HashMap<String,String> headers = null;
        ViewHolder viewHolder = null;

        CloudUpdateLikesTask(View view, HashMap<String,String> params, HashMap<String,String> headers, ViewHolder viewHolder) {
            this.view = view;
            this.params = params;
            this.headers = headers;
            this.viewHolder = viewHolder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(this.view.getContext());
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            // The cast requires the adapter to have been built with a lifecycle owner as its
            // context; PostFragment passes its activity.
            TaskLifecycle.cancelOnDestroy((LifecycleOwner) mContext, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Log.d("Request URL: ", url);
            // Only the header names are logged, keeping the key values out of the log.
            Log.d("Request Headers: ", headers.keySet().toString());
            Log.d("Request Params: ", params.toString());
            // A POST carrying feed_id and status, run on the worker thread.
            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);

            Log.d("Response: ", "Code: " + jsonParser.getResponseCode() + " > " + jsonStr);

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
                // Any status other than 200 ends the task without touching the row; the body's
                // code and message are printed when it has a code field.
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (jsonMain != null && jsonMain.has("code")) {
                        System.out.println(jsonMain.getString("code")+": "+jsonMain.optString("message"));
                    } else if (jsonParser != null) {
                        System.out.println("Error: " + jsonParser.getResponseCode());
                    }

                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }

                    return;
                }

                // A 200 reply whose body was missing or not JSON also leaves the row unchanged.
                if (jsonMain == null) {
                    System.out.println("Error: No data receive..");

                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }

                    return;
                }

                // The reply's content is not read further: a 200 reply with a JSON body counts as
                // success, and the new state is worked out from the row itself.
                System.out.println("Successful.."+viewHolder.tvLikeCount.getText()+"|"+viewHolder.likeStatus);
                // The count is read back from the text set in bind. For example, a liked post
                // showing 5 drops to 4 with the default icon, and an unliked one showing 5 rises
                // to 6 with the active icon.
                int likeCount = Integer.parseInt(viewHolder.tvLikeCount.getText().toString());
                if (viewHolder.likeStatus) { //true, reduce before update
                    // The count never goes below zero.
                    if (likeCount > 0) {
                        likeCount--;
                        viewHolder.tvLikeCount.setText("" + likeCount);
                    }
                    viewHolder.likeStatus = false;
                    viewHolder.ivLikes.setImageResource(R.drawable.icon_post_like_default);
                } else {    //false, increase before update
                    likeCount++;
                    viewHolder.tvLikeCount.setText("" + likeCount);
                    viewHolder.likeStatus = true;
                    viewHolder.ivLikes.setImageResource(R.drawable.icon_post_like_active);
                }
                // The row's Post keeps the new state, so a rebind after scrolling shows it too.
                int position = viewHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    itemsList.get(position).setLikeStatus(viewHolder.likeStatus);
                    itemsList.get(position).setTotalLikes(likeCount);
                }

                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
