/*
 * Covers the friend screens reached from the profile tab: the friend request list, a person's
 * details, the friendship popup, and the search in the toolbar. Tests move between activities with
 * next and check both the views and the server's side of each friendship. The friends helper signs
 * in and opens the request list, choose drives the popup, and rows reads what a list shows.
 * friendship reads the server state and requestFriendship changes it, both without the UI, so a
 * test can set up a pending request from another account.
 */
package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertEquals;

import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import my.gov.zalnelor.myALUMNI.chat.ChatMessageActivity;
import my.gov.zalnelor.myALUMNI.friend.FriendInfoActivity;
import my.gov.zalnelor.myALUMNI.friend.FriendListActivity;
import my.gov.zalnelor.myALUMNI.friend.FriendRequestListActivity;
import my.gov.zalnelor.myALUMNI.profile.GalleryActivity;
import my.gov.zalnelor.myALUMNI.search.PersonDetailsActivity;
import my.gov.zalnelor.myALUMNI.search.PersonListActivity;

import org.json.JSONObject;
import org.junit.Test;

public class FriendTest extends AppTestBase {

    @Test
    public void friendListOpensAFriendAndItsSearchFindsAnAlumnus() {
        FriendRequestListActivity friends = friends("ahmad", "ahmad1234");
        ExpandableListView list = friends.findViewById(R.id.expListView);
        // The expandable list shows an upper-cased group title before each group: one pending
        // request (Lim Wei Ling), then two friends. That is why child view 4 is Siti.
        assertEquals(List.of(friends.getString(R.string.friend_request).toUpperCase(), "Lim Wei Ling",
                friends.getString(R.string.friend).toUpperCase(), "Kumar a/l Rajan", "Siti Aminah binti Yusof"), rows(list));
        list.performItemClick(list.getChildAt(4), 4, 4);
        PersonDetailsActivity siti = next(friends, PersonDetailsActivity.class);
        assertEquals("Siti Aminah binti Yusof", text(siti, R.id.tvName));
        assertEquals("siti@alumni.test", text(siti, R.id.tvEmail));
        assertEquals(siti.getString(R.string.friendship_status_active), text(siti, R.id.tvFriendshipButton));

        SearchView search = (SearchView) ((Toolbar) friends.findViewById(androidx.appcompat.R.id.action_bar))
                .getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        // Submitting the query opens the person list. "qist" matches a single alumna, and her
        // details show the inactive friendship label.
        search.setQuery("qist", true);
        PersonListActivity found = next(friends, PersonListActivity.class);
        ListView people = found.findViewById(R.id.listView);
        assertEquals(List.of("Nurul Qistina binti Hakim"), rows(people));
        people.performItemClick(people.getChildAt(0), 0, 0);
        PersonDetailsActivity qistina = next(found, PersonDetailsActivity.class);
        assertEquals("Nurul Qistina binti Hakim", text(qistina, R.id.tvName));
        assertEquals("qistina@alumni.test", text(qistina, R.id.tvEmail));
        assertEquals(qistina.getString(R.string.friendship_status_inactive), text(qistina, R.id.tvFriendshipButton));
    }

    @Test
    public void friendshipActionsThroughThePopupChangeTheServersState() throws Exception {
        // Qistina asks user 1, the signed-in ahmad, so her request appears as the third row, right
        // after Lim Wei Ling.
        requestFriendship("qistina", "qistina123", 1);
        FriendRequestListActivity friends = friends("ahmad", "ahmad1234");
        ExpandableListView list = friends.findViewById(R.id.expListView);
        assertEquals("Nurul Qistina binti Hakim", rows(list).get(2));
        list.performItemClick(list.getChildAt(1), 1, 1);
        PersonDetailsActivity weiling = next(friends, PersonDetailsActivity.class);
        assertEquals(weiling.getString(R.string.friendship_received), text(weiling, R.id.tvFriendshipButton));

        // Each choose call asserts the exact popup items for the current state and then picks the
        // first item. friendship(4) is user 4's friend_status and friend_request as ahmad sees
        // them. Accepting gives "1 false" with the active label; withdrawing gives "-1 false" with
        // inactive; applying gives "0 false" with waiting acceptance; cancelling returns to "-1
        // false".
        choose(weiling, R.id.menuFriendshipAccepted, R.id.menuFriendshipRejected);
        assertEquals("1 false", friendship(4));
        assertEquals(weiling.getString(R.string.friendship_status_active), text(weiling, R.id.tvFriendshipButton));
        choose(weiling, R.id.menuFriendshipWidthdraw);
        assertEquals("-1 false", friendship(4));
        assertEquals(weiling.getString(R.string.friendship_status_inactive), text(weiling, R.id.tvFriendshipButton));
        choose(weiling, R.id.menuFriendshipApply);
        assertEquals("0 false", friendship(4));
        assertEquals(weiling.getString(R.string.friendship_waiting_acceptance), text(weiling, R.id.tvFriendshipButton));
        choose(weiling, R.id.menuFriendshipCancelRequest);
        assertEquals("-1 false", friendship(4));
        assertEquals(weiling.getString(R.string.friendship_status_inactive), text(weiling, R.id.tvFriendshipButton));

        list.performItemClick(list.getChildAt(2), 2, 2);
        PersonDetailsActivity qistina = next(friends, PersonDetailsActivity.class);
        // Before anything is chosen, Qistina's pending request reads "0 true". Rejecting it ends
        // at "-1 false".
        assertEquals("0 true", friendship(5));
        choose(qistina, R.id.menuFriendshipRejected, R.id.menuFriendshipAccepted);
        assertEquals("-1 false", friendship(5));
        assertEquals(qistina.getString(R.string.friendship_status_inactive), text(qistina, R.id.tvFriendshipButton));
    }

    @Test
    public void personDetailsShowTheirFeedFriendsGalleryChatAndInfo() throws Exception {
        FriendRequestListActivity friends = friends("siti", "siti12345");
        ExpandableListView list = friends.findViewById(R.id.expListView);
        assertEquals("Ahmad Faizal bin Ismail", rows(list).get(2));
        list.performItemClick(list.getChildAt(2), 2, 2);
        PersonDetailsActivity ahmad = next(friends, PersonDetailsActivity.class);
        RecyclerView feed = ahmad.findViewById(R.id.recyclerView);
        // The expected feed length is read from the server at run time, so only the first post's
        // text is fixed in the test.
        assertEquals(get("users/1/profilefeeds").getJSONArray("feeds").length(), feed.getAdapter().getItemCount());
        assertEquals("Ada sesiapa dari kelas 2012 yang akan hadir ke majlis perjumpaan?",
                text(row(feed, 0), R.id.tvAuthorPost));

        // The labels carry the server's counts, two friends and one gallery image, and tapping
        // each label opens the matching list.
        assertEquals(ahmad.getString(R.string.friend) + " (2)", text(ahmad, R.id.tvFriends));
        click(ahmad, R.id.llFriends);
        assertEquals(List.of("Kumar a/l Rajan", "Siti Aminah binti Yusof"),
                rows(next(ahmad, FriendListActivity.class).findViewById(R.id.listView)));

        assertEquals(ahmad.getString(R.string.image) + " (1)", text(ahmad, R.id.tvGallery));
        click(ahmad, R.id.llGallery);
        assertEquals(1, ((RecyclerView) next(ahmad, GalleryActivity.class).findViewById(R.id.recyclerView))
                .getAdapter().getItemCount());

        // Seen from siti, the message button opens the thread with ahmad, which holds the same
        // four messages as in the chat tests.
        click(ahmad, R.id.tvMessageButton);
        ChatMessageActivity chat = next(ahmad, ChatMessageActivity.class);
        assertEquals(4, ((ListView) chat.findViewById(R.id.listView)).getAdapter().getCount());

        click(ahmad, R.id.llProfileDetails);
        FriendInfoActivity info = next(ahmad, FriendInfoActivity.class);
        assertEquals("Ahmad Faizal bin Ismail", text(info, R.id.tvName));
        assertEquals("ahmad", text(info, R.id.tvNicename));
        assertEquals("ahmad@alumni.test", text(info, R.id.tvEmail));
        assertEquals("BEKERJA KERAJAAN", text(info, R.id.tvEmpStatus));
    }

    /** Opens the friendship popup, checks that it offers exactly these items and picks the first. */
    private void choose(PersonDetailsActivity person, int... items) {
        click(person, R.id.tvFriendshipButton);
        ListView popup = popupMenu();
        // Both sides are compared as sets, so the popup's order is ignored and only membership
        // counts. items[0] is still the item clicked, which is why each caller lists its intended
        // action first.
        Set<Integer> shown = new HashSet<>();
        for (int i = 0; i < popup.getAdapter().getCount(); i++) {
            shown.add(((MenuItem) popup.getAdapter().getItem(i)).getItemId());
        }
        Set<Integer> expected = new HashSet<>();
        for (int item : items) {
            expected.add(item);
        }
        assertEquals(expected, shown);
        clickPopupItem(items[0]);
    }

    /** The server's friend_status and friend_request of that user, as the signed-in user sees them. */
    private String friendship(int id) throws Exception {
        // The request is made as the signed-in user. For example, after accepting user 4,
        // friendship(4) returns "1 false".
        JSONObject feeds = get("users/" + id + "/profilefeeds");
        return feeds.getInt("friend_status") + " " + feeds.getBoolean("friend_request");
    }

    /** That user asks the user with the given id to be friends, on the server. */
    private void requestFriendship(String user, String password, int friendId) throws Exception {
        HashMap<String, String> friend = new HashMap<>();
        // The id is sent as a string because the parameter map holds strings. The call uses the
        // authkey from a fresh login of the other user, not the signed-in session.
        friend.put("friend_id", "" + friendId);
        call(login(user, password).getString("authkey"), "POST", "friends/add", friend);
    }

    /**
     * Reaches the friend request list the way a user would: sign in, switch to the profile tab and
     * tap its friends entry.
     */
    private FriendRequestListActivity friends(String user, String password) {
        MainActivity main = signIn(user, password);
        tab(main, R.id.tabProfile).findViewById(R.id.llFriends).performClick();
        return next(main, FriendRequestListActivity.class);
    }

    /** The names (or group titles) a list shows, top to bottom. */
    private static List<String> rows(ListView list) {
        // measure(0, 0) uses an unspecified measure spec, and the 1000 by 5000 pixel layout lets
        // the rows these tests expect all be laid out as children. As a result, child order
        // matches row order.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.tvName);
            // Person rows have tvName, while group headers of the expandable list only have
            // tvGroupName, which is read in that case.
            rows.add((name != null ? name : (TextView) row.findViewById(R.id.tvGroupName)).getText().toString());
        }
        return rows;
    }
}
