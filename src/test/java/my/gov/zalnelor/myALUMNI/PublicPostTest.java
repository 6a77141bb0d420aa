package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import my.gov.zalnelor.myALUMNI.publicpost.PublicPostActivity;

import org.junit.Test;

public class PublicPostTest extends AppTestBase {

    @Test
    public void launcherListsTheServersAnnouncements() {
        PublicPostActivity activity = launch(PublicPostActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
