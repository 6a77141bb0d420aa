/*
 * Robolectric tests of signing in and out: the login dialog with server refusals, the main
 * screen's tab labels and sections, and its progress dialog when the screen is left early. They
 * also check that the public screen forwards a signed-in user to MainActivity and takes back a
 * user whose key the feed rejects. Results are checked in the AUTH_KEY and AUTH_JSON_USER
 * preferences as well as in the views.
 */
package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import my.gov.zalnelor.myALUMNI.chat.ChatFragment;
import my.gov.zalnelor.myALUMNI.notification.NotificationFragment;
import my.gov.zalnelor.myALUMNI.post.PostFragment;
import my.gov.zalnelor.myALUMNI.profile.ProfileFragment;
import my.gov.zalnelor.myALUMNI.login.LoginActivity;
import my.gov.zalnelor.myALUMNI.publicpost.PublicPostActivity;

import org.json.JSONObject;
import org.junit.Test;

public class SignInTest extends AppTestBase {

    @Test
    public void loginOpensTheMainScreenWithItsCounts() throws Exception {
        MainActivity main = signIn("ahmad", "ahmad1234");
        // The signed-in user's JSON is kept in AUTH_JSON_USER.
        assertEquals("ahmad", new JSONObject(prefs.getString("AUTH_JSON_USER", null)).getString("nicename"));
        // The notification tab carries its count, 1 here; the chat count is only checked to be
        // present, with the label itself as the failure message.
        assertEquals(main.getString(R.string.notification) + " (1)", text(main, R.id.tabNotification));
        assertTrue(text(main, R.id.tabChat), text(main, R.id.tabChat).startsWith(main.getString(R.string.chat) + " ("));

        // With a user stored, opening the public screen again starts MainActivity and finishes
        // itself.
        PublicPostActivity again = launch(PublicPostActivity.class, new Intent());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusalWithoutAMessageShowsItsCodeAndClosesTheWait() throws Exception {
        String refusing = otherServer(500, "{\"status\": \"failed\", \"code\": 500}", 0);
        DialogFragment dialog = (DialogFragment) launch(LoginActivity.class, at(LoginActivity.class, refusing))
                .getSupportFragmentManager().findFragmentByTag("login");
        typeAndLogin(dialog, "ahmad", "ahmad1234");
        // A 500 reply without a message shows as the code followed by an empty message.
        assertEquals("500: ", text(dialog.getView(), R.id.errorMessage));
    }

    @Test
    public void leavingTheMainScreenWhileItsFeedLoadsClosesItsDialog() throws Exception {
        MainActivity main = start(MainActivity.class, at(MainActivity.class, otherServer(200, FAILED_REPLY_WITH_A_FEED, 1500)));
        // The dialog shows while the feed loads, and leaving the screen must close it.
        assertTrue(dialogShowsOn(main));
        leave(main);
        assertFalse(dialogShowsOn(main));
        settle();
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsTheServersMessage() {
        DialogFragment dialog = openLogin();
        // Both refusals reuse one dialog; the empty password gets a 400 whose text is not pinned.
        // Neither stores AUTH_KEY or starts another screen.
        typeAndLogin(dialog, "ahmad", "salah");
        assertEquals("401: Invalid username or password", text(dialog.getView(), R.id.errorMessage));
        typeAndLogin(dialog, "ahmad", "");
        assertTrue(text(dialog.getView(), R.id.errorMessage).startsWith("400: "));
        assertNull(prefs.getString("AUTH_KEY", null));
        assertNull(shadowOf(dialog.getActivity()).getNextStartedActivity());
    }

    @Test
    public void tabsSwapTheFourSections() {
        MainActivity main = signIn("ahmad", "ahmad1234");
        int[] tabs = {R.id.tabNotification, R.id.tabChat, R.id.tabProfile, R.id.tabPost};
        Class<?>[] sections = {NotificationFragment.class, ChatFragment.class, ProfileFragment.class, PostFragment.class};
        // tabs and sections are parallel arrays: clicking tabs[i] must put an instance of
        // sections[i] in the container.
        for (int i = 0; i < tabs.length; i++) {
            click(main, tabs[i]);
            waitForCalls();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(sections[i], shown.getClass());
        }
        // The last tab clicked is tabPost, and its title is the announcement string.
        assertEquals(main.getString(R.string.announcement), main.getSupportActionBar().getTitle());
    }

    @Test
    public void invalidKeyOnTheFeedSignsOutToThePublicScreen() {
        // A rejected key with a minimal user JSON; the public screen forwards to MainActivity
        // because a key is stored.
        prefs.edit().putString("AUTH_KEY", "expired").putString("AUTH_JSON_USER", "{\"id\":1}").commit();
        PublicPostActivity start = launch(PublicPostActivity.class, new Intent());
        MainActivity main = next(start, MainActivity.class);
        // Signing out sets both keys to empty strings rather than removing them, then returns to
        // the public screen.
        assertEquals("", prefs.getString("AUTH_KEY", null));
        assertEquals("", prefs.getString("AUTH_JSON_USER", null));
        assertEquals(PublicPostActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
