/*
 * Picasso loads the image_url extra into the ImageView off the main thread. A click listener on
 * the same view adds to its rotation property, so each turn applies to whatever Picasso has drawn.
 * The up arrow finishes the activity.
 */
package my.gov.zalnelor.myALUMNI.zoom;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import my.gov.zalnelor.myALUMNI.R;

/**
 * Shows the picture of the "image_url" extra over the whole screen; each tap turns it by 90
 * degrees.
 */
public class ImageZoomRotateActivity extends AppCompatActivity {

    ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.image);

        imageView = findViewById(R.id.imageView);
        Picasso.get().load(getIntent().getStringExtra("image_url")).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The modulo keeps the angle within 0 to 270. From 270, a tap gives 360 % 360 = 0.
                imageView.setRotation((imageView.getRotation() + 90) % 360);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
