/*
 * Renders each Post of a list as a comment row in an ArrayAdapter-backed list view. Each row shows
 * the author's nicename, the plain content text, the creation time reformatted for display and the
 * author picture loaded by Picasso. getView inflates a row only when the list offers no recycled
 * view. It keeps the looked-up child views in a ViewHolder stored as the row's tag, so recycled
 * rows skip the findViewById calls. The list given to the constructor is handed to ArrayAdapter,
 * which serves getItem.
 */
package my.gov.zalnelor.myALUMNI.post;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.model.Friend;
import my.gov.zalnelor.myALUMNI.model.Post;

public class PostCommentAdapter extends ArrayAdapter<Post> implements View.OnClickListener {

    private List<Post> dataSet;
    Context mContext;

    // View lookup cache
    private static class ViewHolder {
        CircleImageView ivIcon;
        TextView tvName;
        TextView tvContent;
        TextView tvTime;
    }

    /**
     * The layout passed to the superclass is the same one getView inflates for new rows.
     */
    public PostCommentAdapter(Context context, List<Post> data) {
        super(context, R.layout.post_row_comment, data);
        this.dataSet = data;
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        int position=(Integer) v.getTag();
        Object object = getItem(position);
        Friend friendDataModel = (Friend) object;

        switch (v.getId())
        {
            case R.id.icon:
                Snackbar.make(v, "Release date " +friendDataModel.getName(), Snackbar.LENGTH_LONG)
                        .setAction("No action", null).show();
                break;
        }
    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Post dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // convertView is null only when the list has no recycled row to offer; a recycled row
        // already carries its ViewHolder in its tag, set below.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.post_row_comment, parent, false);
            viewHolder.ivIcon = (CircleImageView) convertView.findViewById(R.id.ivIcon);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);

            result=convertView;

            // The tag is what lets the else branch recover the holder without searching the view
            // tree again.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        viewHolder.tvName.setText(dataModel.getUserNicename());
        viewHolder.tvContent.setText(dataModel.getContentText());

        // Turns the server's 24-hour time text into a 12-hour display: for example 14:07:00
        // becomes 02:07 PM, with the day, short month name and year in front.
        SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat target = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
        String sTime = "";
        // Text that does not match the source pattern raises ParseException, which is caught, so
        // the row shows an empty time instead of failing the list.
        try {
            sTime = target.format(src.parse(dataModel.getDateCreated()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        viewHolder.tvTime.setText(sTime);

        String pictureUrl = dataModel.getUserPictureUrl();
        // Picasso loads asynchronously; fit() waits until the image view is measured and scales
        // the picture to that size.
        Picasso.get()
                .load(pictureUrl)
                .fit()
                .into(viewHolder.ivIcon);

        return result;
    }
}
