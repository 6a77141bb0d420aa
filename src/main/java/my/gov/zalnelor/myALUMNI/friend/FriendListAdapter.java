package my.gov.zalnelor.myALUMNI.friend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.model.Friend;

/** Adapter for Custom ListView Activity */
public class FriendListAdapter extends ArrayAdapter<Friend> implements View.OnClickListener, Filterable  {

	Context mContext;
	private List<Friend> dataSet;
	private ArrayList<Friend> mStringFilterList;
	private LayoutInflater inflater;
	private int lastPosition = -1;

	/**
	 * ArrayAdapter displays this same list; getItem and getCount read from it.
	 */
	public FriendListAdapter(Context context, List<Friend> data) {
		super(context, R.layout.friend_row_item, data);
		this.dataSet = data;
		this.mContext = context;
		// The whole list, kept apart so each filter starts from every friend.
		this.mStringFilterList = new ArrayList<>(data);

	}

	@Override
	public void onClick(View v) {

		// Expects the clicked view's tag to hold the row position as an Integer.
		int position = (Integer) v.getTag();
		Object object = getItem(position);
		Friend dataModel = (Friend) object;

		if (v.getId() == R.id.icon) {
			Snackbar.make(v, "Release date " + dataModel.getName(), Snackbar.LENGTH_SHORT).setAction("No action", null).show();
		}
	}

	// View lookup cache
	private static class ViewHolder {
		CircleImageView ivIcon;
		TextView tvName;
		TextView tvEmail;
		TextView tvEmpStatus;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		Friend dataModel = getItem(position);

		// Check if an existing view is being reused, otherwise inflate the view
		ViewHolder viewHolder; // view lookup cache stored in tag

		// Rows are recycled. A view is inflated only when none is offered, and its ViewHolder is
		// kept in the tag so reuse skips findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.friend_row_item, parent, false);
			viewHolder.ivIcon =  convertView.findViewById(R.id.ivIcon);
			viewHolder.tvName = convertView.findViewById(R.id.tvName);
			viewHolder.tvEmail = convertView.findViewById(R.id.tvEmail);
			viewHolder.tvEmpStatus = convertView.findViewById(R.id.tvEmpStatus);

			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}


		// Every field is set on each call, because a recycled view still shows the previous row's
		// data.
		viewHolder.tvName.setText(dataModel.getName());
		viewHolder.tvEmail.setText(dataModel.getEmail());
		viewHolder.tvEmpStatus.setText(dataModel.getEmpStatus());


		String img = dataModel.getPictureUrl();
		// fit() scales the image to the ImageView's measured size. Loading into the same target
		// lets Picasso replace a pending load for the row's earlier item.
		Picasso.get().load(img).fit().into(viewHolder.ivIcon);
		// Return the completed view to render on screen
		return convertView;
	}

	@Override
	public Filter getFilter() {
		// Created once and reused for every filter call.
		if(valueFilter==null) {
			valueFilter=new ValueFilter();
		}

		return valueFilter;
	}
	private ValueFilter valueFilter;

	private class ValueFilter extends Filter {

		//Invoked in a worker thread to filter the data according to the constraint.
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results=new FilterResults();
			// Case-insensitive substring match on nicename only; for example "ali" matches
			// "Khalid". A null or empty constraint returns the full list.
			if(constraint!=null && constraint.length()>0){
				ArrayList<Friend> filterList = new ArrayList();
				for(int i=0;i<mStringFilterList.size();i++){

					if((mStringFilterList.get(i).getNicename().toUpperCase()).contains(constraint.toString().toUpperCase())){
						// Matches are copied into new Friend objects rather than shared with the
						// source list.
						Friend dataModel = new Friend();
						dataModel.setId(mStringFilterList.get(i).getId());
						dataModel.setName(mStringFilterList.get(i).getName());
						dataModel.setNicename(mStringFilterList.get(i).getNicename());
						dataModel.setEmail(mStringFilterList.get(i).getEmail());
						dataModel.setPictureUrl(mStringFilterList.get(i).getPictureUrl());
						dataModel.setEmpStatus(mStringFilterList.get(i).getEmpStatus());
						filterList.add(dataModel);
					}
				}
				results.count=filterList.size();
				results.values=filterList;
			}else{
				results.count=mStringFilterList.size();
				results.values=mStringFilterList;
			}
			return results;
		}

		//Invoked in the UI thread to publish the filtering results in the user interface.
		@Override
		protected void publishResults(CharSequence constraint,
									  FilterResults results) {
			// Runs on the UI thread after performFiltering. The matches replace the rows the
			// adapter shows, and the refresh follows.
			dataSet=(ArrayList)results.values;
			clear();
			addAll(dataSet);
			notifyDataSetChanged();
		}

	}

}
