package my.gov.zalnelor.myALUMNI.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.model.Chat;

/**
 * Binds chat threads to chat_row_item rows: the other person's picture and name, the last
 * message, its date and the number of unread messages.
 */
public class ChatAdapter extends ArrayAdapter<Chat> {

    // View lookup cache
    private static class ViewHolder {
        CircleImageView ivIcon;
        TextView tvName;
        TextView tvMessage;
        TextView tvTime;
        TextView tvUnread;
    }

    public ChatAdapter(Context context, List<Chat> data) {
        super(context, R.layout.chat_row_item, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Chat chat = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_row_item, parent, false);
            viewHolder.ivIcon = convertView.findViewById(R.id.ivIcon);
            viewHolder.tvName = convertView.findViewById(R.id.tvName);
            viewHolder.tvMessage = convertView.findViewById(R.id.tvMessage);
            viewHolder.tvTime = convertView.findViewById(R.id.tvTime);
            viewHolder.tvUnread = convertView.findViewById(R.id.tvUnread);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvName.setText(chat.getName());
        viewHolder.tvMessage.setText(chat.getMessage());
        viewHolder.tvUnread.setText(chat.getUnread() > 0 ? String.valueOf(chat.getUnread()) : "");

        SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat target = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
        String sTime = "";
        try {
            sTime = target.format(src.parse(chat.getDateSent()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        viewHolder.tvTime.setText(sTime);

        Picasso.get().load(chat.getPictureUrl()).fit().into(viewHolder.ivIcon);

        return convertView;
    }
}
