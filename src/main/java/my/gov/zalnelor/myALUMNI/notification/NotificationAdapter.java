/*
 * Turns a list of Notification models into list rows and supplies the text for their relative age.
 * getView inflates notification_row_item once per recycled view and keeps its subviews in a
 * ViewHolder stored as the view tag. Each call fills the holder: the new badge from isNew, the
 * nicename, a title from formatNotification, a reformatted creation time, and the avatar loaded
 * through Picasso. onClick expects the tag of the clicked view to hold the row position as an
 * Integer. formatMinuteAgo turns a timestamp into text such as "3 hours ago".
 */
package my.gov.zalnelor.myALUMNI.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.model.Notification;

public class NotificationAdapter extends ArrayAdapter<Notification> implements View.OnClickListener{

    private List<Notification> dataSet;
    Context mContext;
    private int lastPosition = -1;

    private static class ViewHolder {
        CircleImageView ivIcon;
        ImageView ivNew;
        TextView tvName;
        TextView tvTitle;
        TextView tvDescription;
    }

    public NotificationAdapter(Context context, List<Notification> data) {
        super(context, R.layout.notification_row_item, data);
        this.dataSet = data;
        this.mContext = context;
    }

    @Override
    public void onClick(View v) {

        // The clicked view's tag must be an Integer position; any other tag type makes the cast
        // throw, and a null tag throws on unboxing.
        int position = (Integer) v.getTag();
        Object object = getItem(position);
        Notification dataModel = (Notification) object;

        // Only a view with id R.id.icon reacts, and its snackbar text is built from the
        // notification's name.
        switch (v.getId()) {
            case R.id.icon:
                Snackbar.make(v, "Release date " + dataModel.getName(), Snackbar.LENGTH_LONG)
                        .setAction("No action", null).show();
                break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Notification item = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // lookups are cached. Otherwise the cached holder is taken from the tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.notification_row_item, parent, false);
            viewHolder.ivIcon = (CircleImageView) convertView.findViewById(R.id.ivIcon);
            viewHolder.ivNew = (ImageView) convertView.findViewById(R.id.ivNew);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            viewHolder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // Both branches set visibility, because a recycled row keeps the badge state of the item
        // it showed before. isNew 0 hides the badge, and any other value shows it.
        if (item.getIsNew() == 0 ) {
            viewHolder.ivNew.setVisibility(View.GONE);
        } else {
            viewHolder.ivNew.setVisibility(View.VISIBLE);
        }
        System.out.println("Nicename:" + item.getNicename() + ", " + item.getComponentAction() + "," + formatNotification(item.getComponentAction()));
        viewHolder.tvName.setText(item.getNicename());
        viewHolder.tvTitle.setText(""+ formatNotification(item.getComponentAction()));
        // Input must match "yyyy-MM-dd HH:mm:ss". Output is the day, short month name, year and
        // 12-hour time with an AM/PM marker, both in the device locale. If parsing fails, the
        // description is set to the empty string.
        SimpleDateFormat oldDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat newDf = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
        Date convertedCurrentDate = null;
        String dateCreated = "";
        try {
            convertedCurrentDate = oldDf.parse(item.getDateCreated());
            dateCreated = newDf.format(convertedCurrentDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        viewHolder.tvDescription.setText(dateCreated);

        String url = item.getPictureUrl();
        // Trigger the download of the URL asynchronously into the image view.
        Picasso.get()
                .load(url)
                .fit()
                .into(viewHolder.ivIcon);

        return result;
    }

    /**
     * Only "update_reply", matched ignoring case, is replaced by a string resource; any other
     * action comes back unchanged. A null action returns null, which the "" + concatenation above
     * shows as "null".
     */
    private String formatNotification(String componentAction) {
        if ("update_reply".equalsIgnoreCase(componentAction)) {
            return mContext.getResources().getString(R.string.notification_comment_status);
        }
        return componentAction;
    }

    /**
     * Returns the age of datetime as text, or "" when parsing fails.
     */
    private String formatMinuteAgo(String datetime) {
        SimpleDateFormat oldDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String diffDate = "";

        Date convertedPostCreatedDate = null;
        try {
            convertedPostCreatedDate = oldDf.parse(datetime);
            Date currentDate = new Date();

            long diff = currentDate.getTime() - convertedPostCreatedDate.getTime();
            System.out.println("Difference: " + diff);
            // A negative difference means the timestamp is later than the current time. It is then
            // replaced by the time from the timestamp to the end of its day plus the time from the
            // start of its day to now. For example, created at 10:00 with the clock at 09:00 gives
            // 14 h + 9 h = 23 h. The lenient default parser rolls "24:00:00" over to the next
            // midnight.
            if (diff < 0) {
                System.out.println("Date: " + datetime.substring(0,10));
                Date dateEnd = oldDf.parse(datetime.substring(0,10) + " 24:00:00");
                Date dateStart = oldDf.parse(datetime.substring(0,10) + " 00:00:00");
                diff = dateEnd.getTime() - convertedPostCreatedDate.getTime() + (currentDate.getTime() - dateStart.getTime());
            }

            // Splits the milliseconds into whole days, hours and minutes. For example, 90,061,000
            // ms gives 1 day, leaving 3,661,000 ms, then 1 hour, leaving 61,000 ms, then 1 minute.
            int day = (int)(diff/(1000 * 60 * 60 * 24));
            diff = diff - (1000 * 60 * 60 * 24 * day);
            int hr = (int)(diff/(1000 * 60 * 60));
            diff = diff - (1000 * 60 * 60 * hr);
            int min = (int)(diff/(1000 * 60));

            // Only the largest nonzero unit is reported, so the example above reads "1 day ago".
            // Values of 0 or 1 use the singular form, so anything under two minutes reads "0
            // minute ago" or "1 minute ago".
            if (day > 1) {
                diffDate = day + " days ago";
            } else if (day == 1) {
                diffDate = day + " day ago";
            } else if (hr > 1) {
                diffDate = hr + " hours ago";
            } else if (hr == 1) {
                diffDate = hr + " hour ago";
            } else if (min > 1) {
                diffDate = min + " minutes ago";
            } else {
                diffDate = min + " minute ago";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return diffDate;
    }
}
