/*
 * Turns a conversation's Chat messages into chat-bubble rows. A message whose type is "sent", in
 * any letter case, uses the right-side layout and shows the signed-in user's nicename; every other
 * message uses the left-side layout and shows the sender's nicename. The signed-in nicename is
 * read once, from the stored user JSON, when the adapter is built. Each row also shows the send
 * time, reformatted from "yyyy-MM-dd HH:mm:ss" to "dd MMM yyyy hh:mm a", and the message text.
 */
package my.gov.zalnelor.myALUMNI.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.model.Chat;
import my.gov.zalnelor.myALUMNI.model.Friend;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageAdapter extends ArrayAdapter<Chat> implements View.OnClickListener{

    private List<Chat> dataSet;
    Context mContext;
    /**
     * Stays empty when no user is stored or the stored JSON has no "nicename"; "sent" rows then
     * show a blank name.
     */
    String name = "";

    // View lookup cache
    private static class ViewHolder {
        TextView tvName;
        TextView tvSubject;
        TextView tvMessage;
    }

    /**
     * The row layout passed to super does not shape the rows: getView inflates the bubble layouts
     * itself and never calls super.getView.
     */
    public ChatMessageAdapter(Context context, List<Chat> data) {
        super(context, R.layout.message_row_item, data);

        this.dataSet = data;
        this.mContext=context;
        //get user nicename
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext().getApplicationContext());
        String jsonString = sharedPreferences.getString("AUTH_JSON_USER",null);

        if (jsonString != null) {
            try {
                JSONObject jsonUser = new JSONObject(jsonString);
                if (jsonUser.has("nicename")){
                    name = jsonUser.getString("nicename");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {

        int position=(Integer) v.getTag();
        Object object = getItem(position);
        Friend item = (Friend)object;

        switch (v.getId())
        {
            case R.id.icon:
                Snackbar.make(v, "Release date " +item.getName(), Snackbar.LENGTH_LONG)
                        .setAction("No action", null).show();
                break;
        }
    }

    private int lastPosition = -1;

    // Two row types, so a recycled row always has the bubble side of the message it shows.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must match the layout choice in getView: 0 means the right bubble and 1 the left.
        // ListView only hands back a recycled view of the same type, so a row's side never
        // changes.
        return "sent".equalsIgnoreCase(getItem(position).getType()) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Chat item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // Inflation, and with it the choice of bubble side, happens only when there is no recycled
        // view to reuse.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());

            if ("sent".equalsIgnoreCase(item.getType())){
                convertView = inflater.inflate(R.layout.message_row_bubble_right, parent, false);
            }else {
                convertView = inflater.inflate(R.layout.message_row_bubble_left, parent, false);
            }

            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.tvSubject = (TextView) convertView.findViewById(R.id.tvTitle);
            viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.tvDescription);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // The name is set on every bind because a recycled row may have shown a different message
        // before.
        if ("sent".equalsIgnoreCase(item.getType())){
            viewHolder.tvName.setText(name);
        }else {
            viewHolder.tvName.setText(item.getNicename());
        }

        String dateStr = item.getDateSent();
        // Both formats use the device locale. An hour such as 14 in the input becomes 02 with a PM
        // marker, and the month is shown by its abbreviated name.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat fmt2 = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
        try{
            // When the input cannot be parsed, the row's time text is left empty.
            dateStr = fmt2.format(fmt.parse(dateStr));
        }catch(ParseException e) {
            e.printStackTrace();
            dateStr = "";
        }
        viewHolder.tvSubject.setText(dateStr);
        viewHolder.tvMessage.setText(item.getMessage());

        return result;
    }
}
