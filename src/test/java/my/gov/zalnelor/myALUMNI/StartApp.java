package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import my.gov.zalnelor.myALUMNI.publicpost.PublicPostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app from its launcher under Robolectric against a running server and prints what the
 * public screen lists. Not one of the tests: run it by name (see the README),
 *     mvn -B test -Dtest=StartApp [-Dserver.url=http://127.0.0.1:8080/]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        String serverUrl = System.getProperty("server.url", "http://127.0.0.1:8080/");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SETTING_SERVER_URL", serverUrl).commit();
        Robolectric.setupContentProvider(PicassoProvider.class, "my.gov.zalnelor.myALUMNI.com.squareup.picasso");
        PublicPostActivity activity = Robolectric.buildActivity(PublicPostActivity.class).setup().get();

        // The screen's call runs in the background; its progress dialog closes when the server has answered.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 750 && progress.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertNotNull("No announcements: is the server running at " + serverUrl + "?", list.getAdapter());
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        System.out.println("Announcements from " + serverUrl + ":");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            System.out.println("- " + text(row, R.id.tvAuthorName) + ": " + text(row, R.id.tvAuthorPost)
                    + " (likes " + text(row, R.id.tvLikeCount) + ", comments " + text(row, R.id.tvCommentCount) + ")");
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }
}
