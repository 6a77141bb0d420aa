/*
 * Drives the chat screens through Robolectric against a test server and checks both what the lists
 * and bubbles show and what the server then holds. Each test starts either from signIn or from an
 * activity pointed at a separate server that answers with a fixed status, body and delay. From
 * there it follows the app from screen to screen with next and comeBackTo. A sent message is
 * checked twice: as a bubble in the open conversation, and by reading the thread back from the
 * server.
 */
package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.chat.ChatMessageActivity;
import my.gov.zalnelor.myALUMNI.friend.FriendListActivity;
import my.gov.zalnelor.myALUMNI.model.Chat;

import org.json.JSONArray;
import org.junit.Test;

public class ChatTest extends AppTestBase {

    @Test
    public void threadIsReadAndAnswered() throws Exception {
        MainActivity main = signIn("ahmad", "ahmad1234");
        ListView threads = tab(main, R.id.tabChat).findViewById(R.id.listView);
        View row = threads.getAdapter().getView(0, null, threads);
        assertEquals("Siti Aminah binti Yusof", text(row, R.id.tvName));
        assertEquals("Saya bawa kek sekali.", text(row, R.id.tvMessage));
        // Before it is opened, the first thread shows an unread count of "2". After it is opened,
        // the server's unread_message must be 0. Back on the main screen, both the tab title's
        // count and this row's badge must be gone.
        assertEquals("2", text(row, R.id.tvUnread));

        threads.performItemClick(row, 0, 0);
        ChatMessageActivity chat = next(main, ChatMessageActivity.class);
        ListView messages = chat.findViewById(R.id.listView);
        // The thread already holds four messages, so the message sent below is expected at index
        // 4, both in the list and in the server's copy.
        assertEquals(4, messages.getAdapter().getCount());
        // The signed-in user's own messages sit on the END side and the friend's messages on the
        // START side.
        assertBubble(messages, 0, "ahmad", Gravity.END, "Assalamualaikum Siti, apa khabar?");
        assertBubble(messages, 1, "siti", Gravity.START, "Waalaikumussalam, khabar baik!");
        assertEquals(0, get("notifications").getInt("unread_message"));

        ((EditText) chat.findViewById(R.id.etMessage)).setText("Baik, jumpa nanti!");
        click(chat, R.id.ivSend);
        // Sending is asynchronous, so waitForCalls lets the request and its reply be handled
        // before the input and the list are checked. A successful send clears the input.
        waitForCalls();
        assertEquals("", text(chat, R.id.etMessage));
        assertBubble(messages, 4, "ahmad", Gravity.END, "Baik, jumpa nanti!");
        // User id 2 is the friend in the first thread; the refresh test below checks the same id
        // through the opened intent's chat extra.
        JSONArray held = (JSONArray) call("GET", "chats/friends/2/messages", new HashMap<>());
        assertEquals("Baik, jumpa nanti!", held.getJSONObject(4).getString("message"));

        comeBackTo(main);
        assertEquals(main.getString(R.string.chat), text(main, R.id.tabChat));
        assertEquals("", text(threads.getAdapter().getView(0, null, threads), R.id.tvUnread));
    }

    @Test
    public void newMessageGoesToTheChosenFriend() {
        MainActivity main = signIn("ahmad", "ahmad1234");
        tab(main, R.id.tabChat);
        Menu menu = shadowOf(main).getOptionsMenu();
        // The chat tab's add action is titled as a new message and opens the friend list. Picking
        // Kumar opens his conversation, which holds one existing message.
        assertEquals(main.getString(R.string.new_message), menu.findItem(R.id.action_add).getTitle().toString());
        menu.performIdentifierAction(R.id.action_add, 0);
        FriendListActivity friends = next(main, FriendListActivity.class);
        ListView list = friends.findViewById(R.id.listView);
        View kumar = list.getAdapter().getView(0, null, list);
        assertEquals("Kumar a/l Rajan", text(kumar, R.id.tvName));

        list.performItemClick(kumar, 0, 0);
        ChatMessageActivity chat = next(friends, ChatMessageActivity.class);
        ListView messages = chat.findViewById(R.id.listView);
        assertEquals(1, messages.getAdapter().getCount());
        assertBubble(messages, 0, "ahmad", Gravity.END, "Tahniah atas kerja baharu!");
    }

    @Test
    public void failedOrOfflineRefreshStopsTheSpinnerAndKeepsTheRowsOpeningTheirThreads() {
        MainActivity main = signIn("ahmad", "ahmad1234");
        View chats = tab(main, R.id.tabChat);
        ListView threads = chats.findViewById(R.id.listView);
        SwipeRefreshLayout swipe = chats.findViewById(R.id.swipeContainer);
        // With the server stopped, pull-to-refresh fails. The spinner must still stop, and the
        // rows already shown must still open their thread.
        server.stop();
        swipeDown(swipe);
        assertFalse(swipe.isRefreshing());

        threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(2, ((Chat) opened.getSerializableExtra("chat")).getUserId());

        // Clearing the active network makes the second swipe go through the offline case, which
        // must also leave the spinner stopped.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        swipeDown(swipe);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void sendRefusedWithoutAMessageClosesTheWaitAndKeepsTheText() throws Exception {
        // This server answers 500 with a failed status and no message. The send is refused, so the
        // typed text must stay in the field instead of being cleared.
        String refusing = otherServer(500, "{\"status\": \"failed\", \"code\": 500}", 0);
        ChatMessageActivity chat = launch(ChatMessageActivity.class, at(ChatMessageActivity.class, refusing));
        ((EditText) chat.findViewById(R.id.etMessage)).setText("Salam");
        click(chat, R.id.ivSend);
        waitForCalls();
        assertEquals("Salam", text(chat, R.id.etMessage));
    }

    @Test
    public void rotatingWhileThreadsOrMessagesLoadLeavesNoDialogOnTheOldScreen() throws Exception {
        // This server answers every call with an empty array after 1500 ms, so loading is still in
        // progress when the screen rotates. After rotation, no dialog may show on the activity.
        String slow = otherServer(200, "[]", 1500);
        MainActivity main = start(MainActivity.class, at(MainActivity.class, slow));
        click(main, R.id.tabChat);
        main.getSupportFragmentManager().executePendingTransactions();
        rotate(main);
        assertFalse(dialogShowsOn(main));

        ChatMessageActivity chat = start(ChatMessageActivity.class, at(ChatMessageActivity.class, slow));
        assertTrue(dialogShowsOn(chat));
        rotate(chat);
        assertFalse(dialogShowsOn(chat));
        settle();
    }

    /** Scrolls the conversation to message i, as the user would, and checks the bubble shown. */
    private static void assertBubble(ListView list, int i, String name, int side, String message) {
        // setSelection followed by a 480 by 1 pixel layout leaves only the selected row laid out,
        // as child 0. For example, assertBubble(messages, 4, ...) scrolls to the fifth message and
        // reads that bubble.
        list.setSelection(i);
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1);
        View bubble = list.getChildAt(0);
        assertEquals(name, text(bubble, R.id.tvName));
        assertEquals(message, text(bubble, R.id.tvDescription));
        // Only the relative horizontal gravity bits are compared, so START or END matches whatever
        // vertical gravity the bubble also has.
        assertEquals(side, ((LinearLayout) bubble).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    }
}
