/*
 * Binds a list of image URL strings to grid cells, one ImageView per entry, loading each image
 * with Picasso. Tapping a cell starts ImageZoomRotateActivity with that cell's URL as the
 * image_url extra. The adapter keeps the list reference it is given, and both the item count and
 * each position are read straight from it.
 */
package my.gov.zalnelor.myALUMNI.profile;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.zoom.ImageZoomRotateActivity;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder>{
    Context mContext;
    List<String> itemsList;

    public GalleryAdapter(Context context, List<String> items) {
        mContext = context;
        itemsList = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating against the parent with attachToRoot false applies the item layout's
        // parameters while leaving the attaching to RecyclerView.
        View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallery_image_item, viewGroup, false);
        ViewHolder vhItem = new ViewHolder(itemLayoutView);
        return vhItem;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        String imgLink = itemsList.get(position);
        // A null or empty entry skips loading for this cell and clears what a recycled cell showed.
        if(imgLink != null && !imgLink.isEmpty()){
            try{
                // fit() waits until the ImageView is measured and scales the image to its bounds;
                // an exception thrown while setting up the load is logged and the cell is left as
                // it was.
                Picasso.get().load(imgLink).fit().into(viewHolder.imageView);
            }catch(Exception e){
                Log.e("CloudDataUpdateTask", "Couldn't parse data");
            }
        }else{
            Picasso.get().cancelRequest(viewHolder.imageView);
            viewHolder.imageView.setImageDrawable(null);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // The count is the list size, so an adapter position indexes the list directly in both
        // binding and clicks.
        return itemsList.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder{
        private ImageView imageView;
        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            imageView = (ImageView) itemLayoutView.findViewById(R.id.imageView);
            itemLayoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //open zoomRotate screen
                    // A row tapped while the list changes, before the next layout, has no position.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    String imgUrl = itemsList.get(getAdapterPosition());
                    try{
                        Intent intent = new Intent(v.getContext(), ImageZoomRotateActivity.class);
                        // mContext can be an application context, as GalleryActivity supplies, and
                        // starting an activity from a context that is not an activity requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("image_url", imgUrl);
                        mContext.startActivity(intent);
                    } catch (Throwable e) {
                        // Any failure to start the screen, such as the activity not being
                        // declared, shows as a short toast instead of ending the app.
                        Toast.makeText(v.getContext(), "Error: " + e.toString(),Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

}
