package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import my.gov.zalnelor.myALUMNI.login.LoginActivity;
import my.gov.zalnelor.myALUMNI.publicpost.PublicPostActivity;
import my.gov.zalnelor.myALUMNI.util.JSONParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.AlumniServer;

/**
 * Runs the app under Robolectric against the stand-in server, started on a free port with
 * SETTING_SERVER_URL pointing at it, as a user would start it from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * A failed reply (500, a code and no message) that still carries what the main screen reads:
     * a feed with an announcement whose author has no picture before a user's activity, and a
     * notification without its item (feed null) before one with it.
     */
    protected static final String FAILED_REPLY_WITH_A_FEED = """
            {"status": "failed", "code": 500, "unread_message": 0, "unread_notification": 1, "feeds": [
             {"id": 1, "user": {"id": 6, "name": "Urus Setia Alumni", "nicename": "urusetia", "picture_url": ""},
              "type": "announcement", "title": "Notis", "content": "Notis", "content_html": "Notis", "pictures": [],
              "date_created": "2025-01-10 09:00:00", "total_likes": 0, "like_status": false, "total_comments": 0,
              "share_url": "share/1"},
             {"id": 4, "user": {"id": 1, "name": "Ahmad", "nicename": "ahmad", "picture_url": "http://127.0.0.1:9/a.png"},
              "type": "activity_update", "title": "", "content": "Aktiviti", "content_html": "Aktiviti", "pictures": [],
              "date_created": "2025-02-20 18:45:00", "total_likes": 0, "like_status": false, "total_comments": 0,
              "share_url": "share/4"}],
             "notifications": [
             {"id": 7, "user": {"id": 4, "name": "Lim Wei Ling", "nicename": "weiling", "picture_url": "http://127.0.0.1:9/b.png"},
              "component_name": "friends", "component_action": "friendship_request", "item_id": 4,
              "date_created": "2025-02-25 08:00:00", "is_new": 1, "feed": null},
             {"id": 2, "user": {"id": 3, "name": "Kumar", "nicename": "kumar", "picture_url": "http://127.0.0.1:9/c.png"},
              "component_name": "activity", "component_action": "update_reply", "item_id": 4,
              "date_created": "2025-02-23 07:40:00", "is_new": 1, "feed": {"id": 4,
              "user": {"id": 1, "name": "Ahmad", "nicename": "ahmad", "picture_url": ""}, "content": "Aktiviti",
              "content_html": "Aktiviti", "pictures": [], "date_created": "2025-02-20 18:45:00", "total_likes": 0,
              "like_status": false, "total_comments": 0}}]}
            """;

    protected AlumniServer server;
    protected SharedPreferences prefs;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    private final List<HttpServer> otherServers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = AlumniServer.start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("SETTING_SERVER_URL", server.baseUrl()).commit();
        Robolectric.setupContentProvider(PicassoProvider.class, "my.gov.zalnelor.myALUMNI.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        server.stop();
        for (HttpServer other : otherServers) {
            other.stop(0);
        }
    }

    /**
     * A server that answers every call, after delayMillis, with this status and body: a reply the
     * stand-in never gives, or one slow enough to leave a screen while it is on its way.
     */
    protected String otherServer(int status, String body, long delayMillis) throws IOException {
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        other.start();
        otherServers.add(other);
        return "http://127.0.0.1:" + other.getAddress().getPort() + "/";
    }

    /** An intent for a screen of the app that talks to this server. */
    protected static Intent at(Class<?> screen, String serverUrl) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("server_url", serverUrl).putExtra("api_key", "YOUR_API_KEY");
    }

    /** Runs the main looper until the condition holds, while the app's calls finish in the background. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits until no progress dialog is showing: every call the screen started has answered. */
    protected void waitForCalls() {
        waitUntil("the server calls", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        sleep();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the screen without waiting for the calls it starts. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The screen is rotated: Android destroys it and creates it again. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T rotate(T activity) {
        T rotated = (T) controllers.get(activity).recreate().get();
        controllers.put(rotated, controllers.get(activity));
        return rotated;
    }

    /** The user leaves the screen: it is closed and destroyed. */
    protected void leave(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
    }

    /** Whether a progress dialog opened on this screen still shows. */
    protected static boolean dialogShowsOn(Activity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()
                    && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity) {
                return true;
            }
        }
        return false;
    }

    /** Lets the calls in flight answer, running on the screen what they post there. */
    protected void settle() {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = start(type, intent);
        waitForCalls();
        return activity;
    }

    /** Starts the activity that the given one started last, as Android would. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    protected <T extends Activity> T nextFromApp(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /** The view of a RecyclerView row, laid out as on a screen. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A row's view bound to item first, then recycled for item second. */
    protected static View recycledRow(RecyclerView list, int first, int second) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, first);
        list.getAdapter().bindViewHolder(holder, second);
        return holder.itemView;
    }

    /** The user pulls the list down: the spinner shows and the refresh runs. */
    protected void swipeDown(SwipeRefreshLayout swipe) {
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitForCalls();
    }

    /** The items of the popup menu that shows (AppCompat's PopupMenu lists the visible items only). */
    protected static ListView popupMenu() {
        return findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    protected void clickPopupItem(int itemId) {
        ListView items = popupMenu();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                waitForCalls();
                return;
            }
        }
        fail("no such item shown in the popup menu");
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The login dialog of LoginActivity, reached from the public screen's "Login". */
    protected DialogFragment openLogin() {
        PublicPostActivity publicPost = launch(PublicPostActivity.class, new Intent());
        click(publicPost, R.id.tvLogin);
        FragmentActivity login = next(publicPost, LoginActivity.class);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("login");
        assertNotNull(dialog);
        return dialog;
    }

    protected void typeAndLogin(DialogFragment dialog, String username, String password) {
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.edtUsername)).setText(username);
        ((EditText) view.findViewById(R.id.edtPassword)).setText(password);
        view.findViewById(R.id.btnLogin).performClick();
        waitForCalls();
    }

    /** Signs in through the public screen and returns the main screen it opens. */
    protected MainActivity signIn(String username, String password) {
        DialogFragment dialog = openLogin();
        typeAndLogin(dialog, username, password);
        return next(dialog.getActivity(), MainActivity.class);
    }

    /** The user comes back to a screen from one it opened: it is stopped, restarted and resumed. */
    protected void comeBackTo(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
        waitForCalls();
    }

    /** Clicks a tab of the main screen and returns the view of the fragment it shows. */
    protected View tab(MainActivity main, int tabId) {
        click(main, tabId);
        waitForCalls();
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** The item with this id and type (any type when null) in a feed the server holds. */
    protected JSONObject feedItem(String path, int id, String type) throws Exception {
        JSONArray feeds = get(path).getJSONArray("feeds");
        for (int i = 0; i < feeds.length(); i++) {
            JSONObject item = feeds.getJSONObject(i);
            if (item.getInt("id") == id && (type == null || type.equals(item.getString("type")))) {
                return item;
            }
        }
        throw new AssertionError("no item " + id + " of type " + type + " in " + path);
    }

    /** A call to the server as the signed-in user, to read what it holds. */
    protected Object call(String method, String path, HashMap<String, String> params) throws Exception {
        return call(prefs.getString("AUTH_KEY", null), method, path, params);
    }

    /** A call to the server with the given session key. */
    protected Object call(String authKey, String method, String path, HashMap<String, String> params) throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("apikey", "YOUR_API_KEY");
        headers.put("authkey", authKey);
        String body = new JSONParser().makeServiceCall(server.baseUrl() + path, method, params, headers);
        return body.trim().startsWith("[") ? new JSONArray(body) : new JSONObject(body);
    }

    protected JSONObject get(String path) throws Exception {
        return (JSONObject) call("GET", path, new HashMap<>());
    }

    /** The server's answer to signing in with these credentials. */
    protected JSONObject login(String username, String password) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        return (JSONObject) call(null, "POST", "users/login", params);
    }
}
