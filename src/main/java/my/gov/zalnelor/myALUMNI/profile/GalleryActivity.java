/*
 * Shows a three-column grid of images whose links arrive as a JSON array string in the
 * json_gallery intent extra. onCreate parses that string, copies each element into a list of
 * strings and hands the list to GalleryAdapter, which loads the images and opens a tapped one; the
 * server_url and api_key extras are read alongside it. When the string does not parse, or the
 * array is empty, the grid gets no adapter and stays blank.
 */
package my.gov.zalnelor.myALUMNI.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import my.gov.zalnelor.myALUMNI.R;

import org.json.JSONArray;
import org.json.JSONException;

public class GalleryActivity extends AppCompatActivity {
    private String serverUrl = "";
    private String apiKey = "";
    private String strGallery = "";
    RecyclerView recyclerView = null;
    GalleryAdapter galleryAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.image);

        Intent intent = getIntent();
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");
        strGallery = intent.getStringExtra("json_gallery");
        System.out.println("strGallery: " + strGallery);

        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // convert strGallery to JSONArray
        JSONArray jsonArray = null;
        try {
            // On a parse failure onCreate returns here, after the layout is already set, so the
            // screen shows an empty grid.
            jsonArray = new JSONArray(strGallery);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        //Loop array and add image link to List
        List<String> itemsList = new ArrayList<>();
        try {
            // A JSONException partway through ends the loop but keeps the links read before it.
            for (int i = 0; i < jsonArray.length(); i++) {
                itemsList.add(jsonArray.getString(i));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        // The adapter is attached only when there is at least one link.
        if(itemsList.size() > 0){
            System.out.println("Prepare adapter");
            // An application context is passed here, which is why the adapter starts the zoom
            // screen with FLAG_ACTIVITY_NEW_TASK.
            galleryAdapter = new GalleryAdapter(getApplicationContext(), itemsList);
            recyclerView.removeAllViews();
            recyclerView.setAdapter(galleryAdapter);
        }

    }

    /**
     * Handles the home (up) button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish ends this activity, returning to whatever screen started it.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
