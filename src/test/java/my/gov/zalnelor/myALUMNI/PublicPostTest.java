/*
 * Robolectric tests of the public announcement screen, which opens without a sign-in. They cover
 * the listing, details with likers, sharing and the zoomed picture, and pull-to-refresh against a
 * changed or stopped server. They also cover liking and commenting after signing in from that
 * screen, and rows reused by the RecyclerView. Server state is read back through call, login and
 * feedItem to check that what the screens show was also stored.
 */
package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.feed.FeedFavoriteListActivity;
import my.gov.zalnelor.myALUMNI.login.LoginActivity;
import my.gov.zalnelor.myALUMNI.publicpost.PublicPostActivity;
import my.gov.zalnelor.myALUMNI.publicpost.PublicPostDetailsActivity;
import my.gov.zalnelor.myALUMNI.zoom.ImageZoomRotateActivity;

import org.json.JSONArray;
import org.junit.Test;

public class PublicPostTest extends AppTestBase {

    @Test
    public void launcherListsAnnouncementsAndOpensOneWithItsCommentsLikesAndPicture() {
        PublicPostActivity activity = launch(PublicPostActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Three announcements are listed; row 2 is the reunion announcement with 2 likes and 2
        // comments.
        assertEquals(3, list.getAdapter().getItemCount());

        row(list, 2).performClick();
        PublicPostDetailsActivity details = next(activity, PublicPostDetailsActivity.class);
        assertTrue(text(details, R.id.tvAuthorPost).contains("Majlis Perjumpaan Alumni 2025"));
        assertEquals("2", text(details, R.id.tvLikeCount));
        assertEquals(2, ((ListView) details.findViewById(R.id.listView)).getAdapter().getCount());

        // Tapping the like count opens the list of likers, here the two users in the order
        // checked.
        click(details, R.id.tvLikeCount);
        ListView likers = next(details, FeedFavoriteListActivity.class).findViewById(R.id.listView);
        assertEquals(2, likers.getAdapter().getCount());
        assertEquals("Ahmad Faizal bin Ismail", text(likers.getAdapter().getView(0, null, likers), R.id.tvName));
        assertEquals("Siti Aminah binti Yusof", text(likers.getAdapter().getView(1, null, likers), R.id.tvName));

        click(details, R.id.ivShare);
        // Sharing goes through a chooser, so the test reads the ACTION_SEND intent out of its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        click(details, R.id.ivAuthorPost);
        ImageZoomRotateActivity zoom = next(details, ImageZoomRotateActivity.class);
        ImageView picture = zoom.findViewById(R.id.imageView);
        // Each tap turns the picture by 90 degrees: from 0 to 90, then to 180.
        picture.performClick();
        assertEquals(90f, picture.getRotation(), 0f);
        picture.performClick();
        assertEquals(180f, picture.getRotation(), 0f);
    }

    @Test
    public void swipeRefreshShowsWhatTheServerNowHolds() throws Exception {
        PublicPostActivity activity = launch(PublicPostActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Row 1 is feed 2, with one like before the refresh.
        assertEquals("1", text(row(list, 1), R.id.tvLikeCount));

        // A second user likes feed 2 straight through the API with her own authkey and status 1,
        // so only a refresh can bring the new count of 2 to the screen.
        HashMap<String, String> like = new HashMap<>();
        like.put("feed_id", "2");
        like.put("status", "1");
        call(login("siti", "siti12345").getString("authkey"), "POST", "activities/favorites", like);

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        swipeDown(swipe);
        // The list is looked up again after the refresh before row 1 is read.
        assertEquals("2", text(row((RecyclerView) activity.findViewById(R.id.recyclerView), 1), R.id.tvLikeCount));

        // With the server stopped, a refresh must still end the spinner and keep the 3
        // announcements already shown.
        server.stop();
        swipeDown(swipe);
        assertFalse(swipe.isRefreshing());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void signedInUserBackOnThePublicListLikesAndCommentsOnAnAnnouncement() throws Exception {
        PublicPostActivity publicPost = launch(PublicPostActivity.class, new Intent());
        // The login button on the public screen opens LoginActivity, whose dialog is the fragment
        // tagged "login".
        click(publicPost, R.id.tvLogin);
        typeAndLogin((DialogFragment) next(publicPost, LoginActivity.class)
                .getSupportFragmentManager().findFragmentByTag("login"), "ahmad", "ahmad1234");

        // The same public screen is used after signing in; row 1 opens feed 2, whose count goes
        // from 1 to 2 on the screen and in the server's posts/feeds.
        row(publicPost.findViewById(R.id.recyclerView), 1).performClick();
        PublicPostDetailsActivity details = next(publicPost, PublicPostDetailsActivity.class);
        click(details, R.id.ivLike);
        waitForCalls();
        assertEquals("2", text(details, R.id.tvLikeCount));
        assertEquals(2, feedItem("posts/feeds", 2, null).getInt("total_likes"));

        ((EditText) details.findViewById(R.id.etMessage)).setText("Sudah daftar.");
        click(details, R.id.ivSend);
        waitForCalls();
        // Feed 2 had no comments, so the sent one is the first: the count reads 1 and it sits at
        // index 0 of posts/2/comments.
        assertEquals("1", text(details, R.id.tvCommentCount));
        assertEquals("Sudah daftar.", ((JSONArray) call("GET", "posts/2/comments", new HashMap<>())).getJSONObject(0).getString("content"));
    }

    @Test
    public void recycledRowShowsItsOwnAuthorPictureAndNoStaleAnnouncementIcon() throws Exception {
        // The server address is written before launching, so the screen loads from a server
        // answering 200 with FAILED_REPLY_WITH_A_FEED.
        prefs.edit().putString("SETTING_SERVER_URL", otherServer(200, FAILED_REPLY_WITH_A_FEED, 0)).commit();
        PublicPostActivity activity = launch(PublicPostActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The reused row must show its own author picture and no indicator drawable left over from
        // the row shown before.
        View recycled = recycledRow(list, 0, 1);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.ivAuthor).getVisibility());
        assertNull(((ImageView) recycled.findViewById(R.id.ivIndicator)).getDrawable());

        // The row view is taken before notifyDataSetChanged; a click on it while the data is
        // invalidated must start no activity.
        View shown = row(list, 0);
        list.getAdapter().notifyDataSetChanged();
        shown.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
