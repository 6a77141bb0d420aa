/*
 * Checks the notification tab and the details screen it opens against the test server's counts,
 * likes, comments and shares for feed 6. Opening a notification marks it read on the server, which
 * removes its new icon and the tab's count. Further tests cover a stopped server, a notification
 * listed without its item, and rotation while loading.
 */
package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.notification.NotificationDetailsActivity;

import org.json.JSONArray;
import org.junit.Test;

public class NotificationTest extends AppTestBase {

    @Test
    public void openedNotificationIsReadAndItsItemIsLikedCommentedAndShared() throws Exception {
        MainActivity main = signIn("ahmad", "ahmad1234");
        ListView list = tab(main, R.id.tabNotification).findViewById(R.id.listView);
        // The tab title carries the unread count: " (1)" before the notification is read, and no
        // count afterwards.
        assertEquals(main.getString(R.string.notification) + " (1)", text(main, R.id.tabNotification));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("kumar", text(row, R.id.tvName));
        assertEquals(main.getString(R.string.notification_comment_status), text(row, R.id.tvTitle));
        // Only the unread first row shows the new icon.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivNew).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.ivNew).getVisibility());

        list.performItemClick(row, 0, 0);
        NotificationDetailsActivity details = next(main, NotificationDetailsActivity.class);
        assertEquals(0, get("notifications").getInt("unread_notification"));
        ListView comments = details.findViewById(R.id.listView);
        assertEquals("Saya datang, jumpa di sana!", text(comments.getAdapter().getView(0, null, comments), R.id.tvContent));

        click(details, R.id.ivLike);
        waitForCalls();
        assertEquals("1", text(details, R.id.tvLikeCount));
        // The opened notification concerns feed 6. Its like reaches the server as total_likes 1 on
        // the activity_update item of the user's feeds.
        assertEquals(1, feedItem("activities/myfeeds", 6, "activity_update").getInt("total_likes"));

        ((EditText) details.findViewById(R.id.etMessage)).setText("Jumpa di dewan!");
        click(details, R.id.ivSend);
        waitForCalls();
        // One comment already exists, so the new comment is the second row on screen and sits at
        // index 1 of the server's comments for feed 6.
        assertEquals("2", text(details, R.id.tvCommentCount));
        assertEquals(2, comments.getAdapter().getCount());
        HashMap<String, String> feed = new HashMap<>();
        feed.put("feed_id", "6");
        JSONArray held = (JSONArray) call("GET", "activities/comments", feed);
        assertEquals("Jumpa di dewan!", held.getJSONObject(1).getString("content"));

        click(details, R.id.ivShare);
        clickPopupItem(R.id.menuShareFriends);
        // Sharing to friends adds an activity_share item for feed 6 whose shared_by is the
        // signed-in user.
        assertEquals("ahmad", feedItem("activities/myfeeds", 6, "activity_share").getJSONObject("shared_by").getString("nicename"));

        comeBackTo(main);
        assertEquals(main.getString(R.string.notification), text(main, R.id.tabNotification));
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.ivNew).getVisibility());
    }

    @Test
    public void failedRefreshKeepsTheRowsOpeningTheirNotifications() {
        MainActivity main = signIn("ahmad", "ahmad1234");
        ListView list = tab(main, R.id.tabNotification).findViewById(R.id.listView);
        server.stop();
        // Coming back with the server stopped makes the refresh fail. The second row must still
        // open its notification, passed as nid 1.
        comeBackTo(main);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("nid", 0));
    }

    @Test
    public void notificationWithoutItsItemIsListedWithTheRest() throws Exception {
        String other = otherServer(200, FAILED_REPLY_WITH_A_FEED, 0);
        MainActivity main = launch(MainActivity.class, at(MainActivity.class, other));
        ListView list = tab(main, R.id.tabNotification).findViewById(R.id.listView);
        // Through this server, the list still shows two rows, with weiling's first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("weiling", text(list.getAdapter().getView(0, null, list), R.id.tvName));
    }

    @Test
    public void rotatingWhileNotificationsLoadLeavesNoDialogOnTheOldScreen() throws Exception {
        // An empty object answered after 1500 ms keeps loading in progress while the screen
        // rotates.
        MainActivity main = start(MainActivity.class, at(MainActivity.class, otherServer(200, "{}", 1500)));
        click(main, R.id.tabNotification);
        main.getSupportFragmentManager().executePendingTransactions();
        rotate(main);
        assertFalse(dialogShowsOn(main));
        settle();
    }
}
