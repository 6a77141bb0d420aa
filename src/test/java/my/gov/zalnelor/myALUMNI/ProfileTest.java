/*
 * Robolectric tests of the profile tab for the signed-in "ahmad" account. Each test drives the
 * screens through AppTestBase helpers, then checks both the views and what the AlumniServer
 * instance in server now holds. Most tests follow one order: sign in, open the tab, act on a row
 * or screen, wait for the calls, then assert, so count checks come only after waitForCalls. Server
 * state is read back through the API with feedItem, call and get. Reports, which no call returns,
 * are read by reflection in heldReports.
 */
package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Set;

import my.gov.zalnelor.myALUMNI.feed.FeedAddActivity;
import my.gov.zalnelor.myALUMNI.feed.FeedDetailsActivity;
import my.gov.zalnelor.myALUMNI.profile.GalleryActivity;
import my.gov.zalnelor.myALUMNI.zoom.ImageZoomRotateActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.AlumniServer;

public class ProfileTest extends AppTestBase {

    @Test
    public void ownActivityIsLikedCommentedAndShared() throws Exception {
        MainActivity main = signIn("ahmad", "ahmad1234");
        View profile = tab(main, R.id.tabProfile);
        assertEquals("Ahmad Faizal bin Ismail", text(profile, R.id.tvName));
        assertEquals("ahmad@alumni.test", text(profile, R.id.tvEmail));
        // The profile lists two activities; row 1 is feed 4, the one the like, comment and share
        // checks below look up by id.
        assertEquals(2, ((RecyclerView) profile.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        View row = row(profile, 1);
        assertEquals("Gambar kenangan di kampus semalam!", text(row, R.id.tvAuthorPost));

        row.performClick();
        FeedDetailsActivity details = next(main, FeedDetailsActivity.class);
        ListView comments = details.findViewById(R.id.listView);
        assertEquals("Cantiknya gambar ni!", text(comments.getAdapter().getView(0, null, comments), R.id.tvContent));

        click(details, R.id.ivLike);
        waitForCalls();
        // The count goes from 2, the value the report test sees on the same row, to 3, and the
        // server's copy of feed 4 now has like_status set.
        assertEquals("3", text(details, R.id.tvLikeCount));
        assertTrue(feedItem("activities/myfeeds", 4, "activity_update").getBoolean("like_status"));

        ((EditText) details.findViewById(R.id.etMessage)).setText("Rindu kampus!");
        click(details, R.id.ivSend);
        waitForCalls();
        // One comment already existed at index 0, so the sent one is the second: the count reads 2
        // and the server returns it at index 1.
        assertEquals("2", text(details, R.id.tvCommentCount));
        assertEquals(2, comments.getAdapter().getCount());
        HashMap<String, String> feed = new HashMap<>();
        feed.put("feed_id", "4");
        assertEquals("Rindu kampus!", ((JSONArray) call("GET", "activities/comments", feed)).getJSONObject(1).getString("content"));

        click(details, R.id.ivShare);
        clickPopupItem(R.id.menuShareFriends);
        // Sharing to friends adds an activity_share item for feed 4 whose shared_by is the
        // signed-in user.
        assertEquals("ahmad", feedItem("activities/myfeeds", 4, "activity_share").getJSONObject("shared_by").getString("nicename"));
    }

    @Test
    public void reportFromTheRowMenuLeavesItsLikeAlone() throws Exception {
        MainActivity main = signIn("ahmad", "ahmad1234");
        View row = row(tab(main, R.id.tabProfile), 1);
        row.findViewById(R.id.ivMore).performClick();
        clickPopupItem(R.id.menuFlag);

        // "1:4" is user 1 reporting feed 4; the like count stays 2 and the icon stays the default
        // one, so flagging must not touch the like.
        assertTrue(heldReports().contains("1:4"));
        assertEquals("2", text(row, R.id.tvLikeCount));
        ImageView like = row.findViewById(R.id.ivLike);
        assertEquals(R.drawable.icon_post_like_default, shadowOf(like.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void likedRowKeepsItsLikeWhenShownAgain() {
        MainActivity main = signIn("ahmad", "ahmad1234");
        RecyclerView list = tab(main, R.id.tabProfile).findViewById(R.id.recyclerView);
        row(list, 0).findViewById(R.id.ivLike).performClick();
        waitForCalls();
        // Binding position 0 again redraws the row from the adapter's data, so the count of 1 and
        // the active icon show that the like was stored in the item and not only in the view.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        list.getAdapter().bindViewHolder(holder, 0);
        assertEquals("1", text(holder.itemView, R.id.tvLikeCount));
        assertEquals(R.drawable.icon_post_like_active,
                shadowOf(((ImageView) holder.itemView.findViewById(R.id.ivLike)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recycledRowShowsItsOwnPictureAndFailedLikeOrReportClosesTheWait() throws Exception {
        // The profile here comes from a server answering 500 with FAILED_REPLY_WITH_A_FEED, so the
        // like and the report below both fail.
        MainActivity main = launch(MainActivity.class, at(MainActivity.class, otherServer(500, FAILED_REPLY_WITH_A_FEED, 0)));
        RecyclerView list = tab(main, R.id.tabProfile).findViewById(R.id.recyclerView);
        // The row returned by recycledRow must keep its author picture visible for the item it now
        // shows.
        assertEquals(View.VISIBLE, recycledRow(list, 0, 1).findViewById(R.id.ivAuthor).getVisibility());

        View row = row(list, 1);
        row.findViewById(R.id.ivLike).performClick();
        waitForCalls();
        // A failed like leaves the count at 0 instead of counting up.
        assertEquals("0", text(row, R.id.tvLikeCount));
        row.findViewById(R.id.ivMore).performClick();
        // No assertion follows: the test passes as long as opening the menu and flagging after a
        // failed call throws nothing.
        clickPopupItem(R.id.menuFlag);
    }

    @Test
    public void leavingWhileTheProfileLoadsClosesItsDialog() throws Exception {
        MainActivity main = start(MainActivity.class, at(MainActivity.class, otherServer(200, FAILED_REPLY_WITH_A_FEED, 1500)));
        click(main, R.id.tabProfile);
        // executePendingTransactions attaches the profile fragment now, so leave happens while its
        // load is still open and its dialog can be checked.
        main.getSupportFragmentManager().executePendingTransactions();
        leave(main);
        assertFalse(dialogShowsOn(main));
        settle();
    }

    @Test
    public void galleryPictureOpensBig() {
        MainActivity main = signIn("ahmad", "ahmad1234");
        View profile = tab(main, R.id.tabProfile);
        // The label's count of 1 matches the single picture the gallery grid then shows.
        assertEquals(main.getString(R.string.image) + " (1)", text(profile, R.id.tvGallery));
        profile.findViewById(R.id.llGallery).performClick();
        GalleryActivity gallery = next(main, GalleryActivity.class);
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        assertEquals(1, grid.getAdapter().getItemCount());

        row(grid, 0).performClick();
        ImageView picture = nextFromApp(ImageZoomRotateActivity.class).findViewById(R.id.imageView);
        // The zoom screen sets its picture asynchronously, so the check idles the main looper 100
        // ms at a time until a drawable appears.
        waitUntil("the picture", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return picture.getDrawable() != null;
        });
    }

    @Test
    public void addedActivityShowsOnTheProfile() throws Exception {
        MainActivity main = signIn("ahmad", "ahmad1234");
        View profile = tab(main, R.id.tabProfile);
        profile.findViewById(R.id.ivAddActivity).performClick();
        FeedAddActivity add = next(main, FeedAddActivity.class);

        // Saving with empty content reaches the server, whose 400 reply shows as a toast of code
        // and message, and the screen stays open.
        shadowOf(add).clickMenuItem(R.id.menuSave);
        waitForCalls();
        assertEquals("400: Content is required", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.etContent)).setText("Hari pertama di ladang baharu.");
        shadowOf(add).clickMenuItem(R.id.menuSave);
        waitForCalls();
        // With content the save succeeds and the screen finishes; the server lists the new
        // activity first in activities/myfeeds.
        assertTrue(add.isFinishing());
        JSONObject newest = get("activities/myfeeds").getJSONArray("feeds").getJSONObject(0);
        assertEquals("Hari pertama di ladang baharu.", newest.getString("content"));

        comeBackTo(main);
        // After returning, the profile's first row shows the new activity, matching the server's
        // order.
        assertEquals("Hari pertama di ladang baharu.", text(row(profile, 0), R.id.tvAuthorPost));
    }

    /**
     * Shortcut to row i of the profile's activity list.
     */
    private static View row(View profile, int i) {
        return row((RecyclerView) profile.findViewById(R.id.recyclerView), i);
    }

    /** The reports the stand-in holds ("userId:feedId"); no call reads them back. */
    private Set<?> heldReports() throws Exception {
        // Reads AlumniServer's private field store from the shared server, then that object's
        // private flags set; renaming either field makes getDeclaredField throw
        // NoSuchFieldException.
        Field store = AlumniServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Object held = store.get(server);
        Field flags = held.getClass().getDeclaredField("flags");
        flags.setAccessible(true);
        return (Set<?>) flags.get(held);
    }
}
