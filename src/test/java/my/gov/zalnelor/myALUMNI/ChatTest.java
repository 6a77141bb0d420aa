package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.chat.ChatMessageActivity;
import my.gov.zalnelor.myALUMNI.friend.FriendListActivity;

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
        assertEquals("2", text(row, R.id.tvUnread));

        threads.performItemClick(row, 0, 0);
        ChatMessageActivity chat = next(main, ChatMessageActivity.class);
        ListView messages = chat.findViewById(R.id.listView);
        assertEquals(4, messages.getAdapter().getCount());
        assertBubble(messages, 0, "ahmad", Gravity.END, "Assalamualaikum Siti, apa khabar?");
        assertBubble(messages, 1, "siti", Gravity.START, "Waalaikumussalam, khabar baik!");
        assertEquals(0, get("notifications").getInt("unread_message"));

        ((EditText) chat.findViewById(R.id.etMessage)).setText("Baik, jumpa nanti!");
        click(chat, R.id.ivSend);
        waitForCalls();
        assertEquals("", text(chat, R.id.etMessage));
        assertBubble(messages, 4, "ahmad", Gravity.END, "Baik, jumpa nanti!");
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

    /** Scrolls the conversation to message i, as the user would, and checks the bubble shown. */
    private static void assertBubble(ListView list, int i, String name, int side, String message) {
        list.setSelection(i);
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1);
        View bubble = list.getChildAt(0);
        assertEquals(name, text(bubble, R.id.tvName));
        assertEquals(message, text(bubble, R.id.tvDescription));
        assertEquals(side, ((LinearLayout) bubble).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    }
}
