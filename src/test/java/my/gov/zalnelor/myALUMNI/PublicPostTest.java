package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.feed.FeedFavoriteListActivity;
import my.gov.zalnelor.myALUMNI.publicpost.PublicPostActivity;
import my.gov.zalnelor.myALUMNI.publicpost.PublicPostDetailsActivity;
import my.gov.zalnelor.myALUMNI.zoom.ImageZoomRotateActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PublicPostTest extends AppTestBase {

    @Test
    public void launcherListsAnnouncementsAndOpensOneWithItsCommentsLikesAndPicture() {
        PublicPostActivity activity = launch(PublicPostActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());

        row(list, 2).performClick();
        PublicPostDetailsActivity details = next(activity, PublicPostDetailsActivity.class);
        assertTrue(text(details, R.id.tvAuthorPost).contains("Majlis Perjumpaan Alumni 2025"));
        assertEquals("2", text(details, R.id.tvLikeCount));
        assertEquals(2, ((ListView) details.findViewById(R.id.listView)).getAdapter().getCount());

        click(details, R.id.tvLikeCount);
        ListView likers = next(details, FeedFavoriteListActivity.class).findViewById(R.id.listView);
        assertEquals(2, likers.getAdapter().getCount());
        assertEquals("Ahmad Faizal bin Ismail", text(likers.getAdapter().getView(0, null, likers), R.id.tvName));
        assertEquals("Siti Aminah binti Yusof", text(likers.getAdapter().getView(1, null, likers), R.id.tvName));

        click(details, R.id.ivShare);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        click(details, R.id.ivAuthorPost);
        ImageZoomRotateActivity zoom = next(details, ImageZoomRotateActivity.class);
        ImageView picture = zoom.findViewById(R.id.imageView);
        picture.performClick();
        assertEquals(90f, picture.getRotation(), 0f);
        picture.performClick();
        assertEquals(180f, picture.getRotation(), 0f);
    }

    @Test
    public void swipeRefreshShowsWhatTheServerNowHolds() throws Exception {
        PublicPostActivity activity = launch(PublicPostActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals("1", text(row(list, 1), R.id.tvLikeCount));

        HashMap<String, String> like = new HashMap<>();
        like.put("feed_id", "2");
        like.put("status", "1");
        call(login("siti", "siti12345").getString("authkey"), "POST", "activities/favorites", like);

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitForCalls();
        assertEquals("2", text(row((RecyclerView) activity.findViewById(R.id.recyclerView), 1), R.id.tvLikeCount));
    }
}
