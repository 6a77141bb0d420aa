/*
 * Binds a list of Post items to RecyclerView rows that show the author, a formatted time, an
 * announcement marker, HTML text, an optional picture and like and comment counts. Tapping a row
 * opens PublicPostDetailsActivity with the server URL, API key and that Post as extras, which are
 * the values that screen reads in onCreate. The adapter keeps the caller's list itself, so clear
 * and addAll change that same list and then redraw every row. Because holders are recycled,
 * onBindViewHolder sets the image or visibility of each optional view in both branches so nothing
 * carries over from a previous row.
 */
package my.gov.zalnelor.myALUMNI.publicpost;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.model.Post;

public class PublicPostViewAdapter extends RecyclerView.Adapter<PublicPostViewAdapter.ViewHolder> {

    Context mContext;
    List<Post> itemsList;
    /**
     * These values are not used to draw rows; they are only forwarded to the details screen.
     */
    private String serverUrl = "",apiKey = "";

    public PublicPostViewAdapter(Context context, List<Post> items, String serverUrl, String apiKey) {
        mContext = context;
        itemsList = items;
        this.serverUrl = serverUrl;
        this.apiKey = apiKey;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private CircleImageView ivAuthorPicture;
        private TextView tvAuthorName, tvContentText, tvTime;
        private ImageView ivIndicator, ivContentPicture, ivLikes;
        private TextView tvLikeCount, tvCommentCount;
        private CardView cvContentPicture;

        public ViewHolder(View itemView) {
            super(itemView);

            ivAuthorPicture = (CircleImageView) itemView.findViewById(R.id.ivAuthor);
            tvAuthorName = (TextView) itemView.findViewById(R.id.tvAuthorName);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            ivIndicator = (ImageView) itemView.findViewById(R.id.ivIndicator);
            tvContentText = (TextView) itemView.findViewById(R.id.tvAuthorPost);
            ivContentPicture = (ImageView) itemView.findViewById(R.id.ivAuthorPost);
            ivLikes = (ImageView) itemView.findViewById(R.id.ivLike);
            tvLikeCount = (TextView) itemView.findViewById(R.id.tvLikeCount);
            tvCommentCount = (TextView) itemView.findViewById(R.id.tvCommentCount);
            cvContentPicture = (CardView) itemView.findViewById(R.id.cvAuthorPost);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it reflects the row's current place
                    // in the adapter.
                    // A row tapped while the list changes, before the next layout, has no position.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The tapped Post goes into the intent as a serializable extra, and the
                    // details screen casts it back with getSerializableExtra.
                    Post item = itemsList.get(getAdapterPosition());

                    try {
                        Intent intent = new Intent(v.getContext(), PublicPostDetailsActivity.class);
                        intent.putExtra("server_url",serverUrl);
                        intent.putExtra("api_key",apiKey);
                        intent.putExtra("post", item);
                        // The activity is started from mContext; any Throwable raised while
                        // building or starting the intent is shown as a toast instead of crashing.
                        mContext.startActivity(intent);
                    } catch (Throwable e) {
                        Toast.makeText(v.getContext(), "Error: " + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.publicpost_row_item, parent, false);

        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Post item = itemsList.get(position);

        // This is the same conversion as on the details screen; if the stored time cannot be
        // parsed, the row shows an empty time.
        SimpleDateFormat inputSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputSDF = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
        String dateString = "";
        try {
            dateString = outputSDF.format(inputSDF.parse(item.getDateCreated()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.tvTime.setText(dateString);
        holder.tvAuthorName.setText(item.getUserNicename());

        // Both a null and an empty URL hide the author picture instead of trying to load it.
        if(item.getUserPictureUrl() != null && !"".equalsIgnoreCase(item.getUserPictureUrl()))
        {
            try {
                String url = item.getUserPictureUrl();
                Picasso.get().load(url).fit().into(holder.ivAuthorPicture);
                // A recycled holder may have hidden it for an author without a picture.
                holder.ivAuthorPicture.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                holder.ivAuthorPicture.setVisibility(View.GONE);
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }
        }else{
            holder.ivAuthorPicture.setVisibility(View.GONE);
        }

        // Only an indicator equal to "announcement", in any letter case, shows the icon; every
        // other row clears the image so a recycled holder does not keep it.
        if(item.getIndicator()!=null && "announcement".equalsIgnoreCase(item.getIndicator())){
            holder.ivIndicator.setImageResource(R.drawable.ic_announcement);
        }else{
            holder.ivIndicator.setImageDrawable(null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.tvContentText.setText(Html.fromHtml(item.getContentText(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.tvContentText.setText(Html.fromHtml(item.getContentText()));
        }

        if(item.getContentPicture() != null && !"".equalsIgnoreCase(item.getContentPicture()))
        {
            try {
                // The picture is cropped to fill a box 10 pixels narrower than the screen and one
                // third of its height. For example, on a 1080 by 1920 screen the box is 1070 by
                // 640.
                DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
                int mImageWidth = displayMetrics.widthPixels;
                int mImageHeight = displayMetrics.heightPixels;

                String contentPictureUrl = item.getContentPicture();
                Picasso.get().load(contentPictureUrl).resize(mImageWidth-10,mImageHeight/3).centerCrop().into(holder.ivContentPicture);
                holder.ivContentPicture.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                holder.ivContentPicture.setVisibility(View.GONE);
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }
        }else{
            holder.ivContentPicture.setVisibility(View.GONE);
        }

        if(item.getLikeStatus()){
            holder.ivLikes.setImageResource(R.drawable.icon_post_like_active);
        }else{
            holder.ivLikes.setImageResource(R.drawable.icon_post_like_default);
        }
        holder.tvLikeCount.setText("" + item.getTotalLikes());
        holder.tvCommentCount.setText("" + item.getTotalComments());

    }

    @Override
    public void onAttachedToRecyclerView (RecyclerView recyclerView){
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // itemsList must not be null, because its size is read directly.
        return itemsList.size();
    }

    /**
     * The list is the one passed to the constructor, so clearing it also empties the caller's
     * list.
     */
    public void clear() {
        itemsList.clear();
        notifyDataSetChanged();
    }

    /**
     * New posts are appended after the existing ones with no duplicate check, and every row is
     * redrawn.
     */
    public void addAll(List<Post> list) {
        itemsList.addAll(list);
        notifyDataSetChanged();
    }

}
