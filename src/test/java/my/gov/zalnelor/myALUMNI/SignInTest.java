package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import my.gov.zalnelor.myALUMNI.publicpost.PublicPostActivity;

import org.json.JSONObject;
import org.junit.Test;

public class SignInTest extends AppTestBase {

    @Test
    public void loginOpensTheMainScreenWithItsCounts() throws Exception {
        MainActivity main = signIn("ahmad", "ahmad1234");
        assertEquals("ahmad", new JSONObject(prefs.getString("AUTH_JSON_USER", null)).getString("nicename"));
        waitForCalls();
        assertEquals(main.getString(R.string.notification) + " (1)", text(main, R.id.tabNotification));
        assertTrue(text(main, R.id.tabChat), text(main, R.id.tabChat).endsWith("(2)"));
    }
}
