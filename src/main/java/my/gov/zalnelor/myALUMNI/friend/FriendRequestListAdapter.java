package my.gov.zalnelor.myALUMNI.friend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.model.Friend;

/**
 * Two-level list of friends: each group (friend requests, friends) shows its name, and its
 * children are friend rows drawn as FriendListAdapter draws them.
 */
public class FriendRequestListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<ExpandListGroup> groups;
    private ArrayList<FriendListAdapter> childAdapters = new ArrayList<FriendListAdapter>();

    public FriendRequestListAdapter(Context context, ArrayList<ExpandListGroup> groups) {
        this.context = context;
        this.groups = groups;
        for (ExpandListGroup group : groups) {
            childAdapters.add(new FriendListAdapter(context, group.getItems()));
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.friend_group_item, parent, false);
        }
        TextView tvGroupName = convertView.findViewById(R.id.tvGroupName);
        tvGroupName.setText(groups.get(groupPosition).getName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return childAdapters.get(groupPosition).getView(childPosition, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * A named group of friends.
     */
    public static class ExpandListGroup {
        private String name;
        private ArrayList<Friend> items = new ArrayList<Friend>();

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ArrayList<Friend> getItems() {
            return items;
        }

        public void setItems(ArrayList<Friend> items) {
            this.items = items;
        }
    }
}
