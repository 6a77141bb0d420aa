/*
 * Tests the announcement feed on the main screen and the post details it opens. The details cover
 * like, unlike, the likers list, comments and the three share choices, each checked on screen and
 * on the test server. openAnnouncement signs in and taps a row of the feed fragment's recycler
 * view, and share opens the share popup and picks an item. The remaining tests check the feed rows
 * themselves: a liked row bound again, a recycled row, a failed like, a failed refresh, and a like
 * count already at zero.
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

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.chat.ChatMessageActivity;
import my.gov.zalnelor.myALUMNI.feed.FeedFavoriteListActivity;
import my.gov.zalnelor.myALUMNI.friend.FriendListActivity;
import my.gov.zalnelor.myALUMNI.post.PostDetailsActivity;

import org.json.JSONArray;
import org.junit.Test;

public class PostDetailsTest extends AppTestBase {

    /**
     * position counts rows of the recycler view in the main container. In these tests, position 1
     * is post 2, the post whose feed entry, comments and share/2 text are checked.
     */
    private PostDetailsActivity openAnnouncement(int position) {
        MainActivity main = signIn("ahmad", "ahmad1234");
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.recyclerView);
        row(list, position).performClick();
        return next(main, PostDetailsActivity.class);
    }

    private void share(PostDetailsActivity details, int item) {
        click(details, R.id.ivShare);
        clickPopupItem(item);
    }

    @Test
    public void likeCommentAndShareReachTheServer() throws Exception {
        PostDetailsActivity details = openAnnouncement(1);

        click(details, R.id.ivLike);
        waitForCalls();
        // Post 2 starts with one like. Liking it shows "2" and sets like_status on the server, and
        // the second click unlikes it back to "1".
        assertEquals("2", text(details, R.id.tvLikeCount));
        assertTrue(feedItem("posts/feeds", 2, null).getBoolean("like_status"));

        click(details, R.id.tvLikeCount);
        FeedFavoriteListActivity likes = next(details, FeedFavoriteListActivity.class);
        ListView likers = likes.findViewById(R.id.listView);
        // The likers list then holds both users, with the signed-in user second.
        assertEquals(2, likers.getAdapter().getCount());
        assertEquals("Ahmad Faizal bin Ismail", text(likers.getAdapter().getView(1, null, likers), R.id.tvName));

        click(details, R.id.ivLike);
        waitForCalls();
        assertEquals("1", text(details, R.id.tvLikeCount));
        assertEquals(1, feedItem("posts/feeds", 2, null).getInt("total_likes"));

        ((EditText) details.findViewById(R.id.etMessage)).setText("Saya sudah daftar.");
        click(details, R.id.ivSend);
        waitForCalls();
        assertEquals("1", text(details, R.id.tvCommentCount));
        assertEquals(1, ((ListView) details.findViewById(R.id.listView)).getAdapter().getCount());
        // The post had no comments, so the new comment is the only row and index 0 on the server.
        assertEquals("Saya sudah daftar.", ((JSONArray) call("GET", "posts/2/comments", new HashMap<>())).getJSONObject(0).getString("content"));

        share(details, R.id.menuShareFriends);
        // The return value is unused. The call is there to find post 2 as a post_share item in the
        // user's own feed.
        feedItem("activities/myfeeds", 2, "post_share");

        share(details, R.id.menuShareSociaMedia);
        // Sharing to social media starts a system chooser whose wrapped intent carries text
        // containing share/2.
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("share/2"));
    }

    @Test
    public void shareToOneFriendSendsTheTextInTheirChat() throws Exception {
        PostDetailsActivity details = openAnnouncement(1);
        share(details, R.id.menuShareIndividual);
        FriendListActivity friends = next(details, FriendListActivity.class);
        ListView list = friends.findViewById(R.id.listView);
        // Siti is found by email rather than by position, so the list's order does not matter. The
        // matching index is then clicked.
        int siti = 0;
        while (!"siti@alumni.test".equals(text(list.getAdapter().getView(siti, null, list), R.id.tvEmail))) {
            siti++;
        }
        list.performItemClick(list.getAdapter().getView(siti, null, list), siti, siti);

        ChatMessageActivity chat = next(friends, ChatMessageActivity.class);
        // The chat opens with the post's text already typed in. Sending it makes it the last
        // message of thread 2 on the server.
        assertTrue(text(chat, R.id.etMessage).contains("Pendaftaran keahlian"));
        click(chat, R.id.ivSend);
        waitForCalls();
        JSONArray messages = (JSONArray) call("GET", "chats/friends/2/messages", new HashMap<>());
        assertTrue(messages.getJSONObject(messages.length() - 1).getString("message").contains("Pendaftaran keahlian"));
    }

    @Test
    public void likedRowKeepsItsLikeWhenShownAgainAndAFailedRefreshStopsTheSpinner() {
        MainActivity main = signIn("ahmad", "ahmad1234");
        View feed = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        RecyclerView list = feed.findViewById(R.id.recyclerView);
        row(list, 1).findViewById(R.id.ivLike).performClick();
        waitForCalls();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        // Binding position 1 again must still show 2 likes and the active like icon.
        list.getAdapter().bindViewHolder(holder, 1);
        assertEquals("2", text(holder.itemView, R.id.tvLikeCount));
        assertEquals(R.drawable.icon_post_like_active,
                shadowOf(((ImageView) holder.itemView.findViewById(R.id.ivLike)).getDrawable()).getCreatedFromResId());

        SwipeRefreshLayout swipe = feed.findViewById(R.id.swipeContainer);
        server.stop();
        swipeDown(swipe);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void recycledRowShowsItsOwnPictureAndAFailedLikeClosesTheWait() throws Exception {
        // This server answers 500 to every call, yet the list still has rows. The like fails, so
        // its count stays "0".
        MainActivity main = launch(MainActivity.class, at(MainActivity.class, otherServer(500, FAILED_REPLY_WITH_A_FEED, 0)));
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.recyclerView);
        // A row view reused from another position must still show the author image and no
        // indicator drawable.
        View recycled = recycledRow(list, 0, 1);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.ivAuthor).getVisibility());
        assertNull(((ImageView) recycled.findViewById(R.id.ivIndicator)).getDrawable());

        row(list, 0).findViewById(R.id.ivLike).performClick();
        waitForCalls();
        assertEquals("0", text(row(list, 0), R.id.tvLikeCount));
    }

    @Test
    public void unlikingNeverTakesTheCountBelowZero() {
        PostDetailsActivity details = openAnnouncement(2);
        ((android.widget.TextView) details.findViewById(R.id.tvLikeCount)).setText("0");
        click(details, R.id.ivLike);
        waitForCalls();
        assertEquals("0", text(details, R.id.tvLikeCount));
    }
}
