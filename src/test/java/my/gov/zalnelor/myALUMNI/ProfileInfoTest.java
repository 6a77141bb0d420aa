/*
 * Exercises the profile screens: the info page, the basic and employment forms, and the picture
 * update, each checked against what the test server then holds for user 1. profileInfo opens the
 * info page from the profile tab. select picks a spinner entry by its text and waits for any work
 * the choice starts. Forms are saved through their menu item, after which the toast and the
 * server's copy are checked. Other tests point the forms at a server that refuses with 500 and no
 * message, or at one that answers slowly while the screen rotates.
 */
package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import my.gov.zalnelor.myALUMNI.profile.ProfileInfoActivity;
import my.gov.zalnelor.myALUMNI.profile.ProfileUpdateBasicActivity;
import my.gov.zalnelor.myALUMNI.profile.ProfileUpdateEmploymentActivity;
import my.gov.zalnelor.myALUMNI.profile.ProfileUpdatePictureActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfileInfoTest extends AppTestBase {

    @Test
    public void personalProfileShowsAndSavesTheServersProfile() throws Exception {
        ProfileInfoActivity info = profileInfo(signIn("ahmad", "ahmad1234"));
        assertEquals("Ahmad Faizal bin Ismail", text(info, R.id.tvName));
        assertEquals("ahmad@alumni.test", text(info, R.id.tvEmail));
        assertEquals("Jabatan Pertanian Negeri", text(info, R.id.tvEmpOrgName));

        click(info, R.id.tvPersonalUpdate);
        ProfileUpdateBasicActivity basic = next(info, ProfileUpdateBasicActivity.class);
        assertEquals("ahmad", text(basic, R.id.etNickname));
        // State, parlimen and DUN are chosen in that order. select waits for calls after each
        // choice, so the next spinner is searched only after anything the earlier choice started
        // has finished.
        select(basic, R.id.spState, "Selangor");
        select(basic, R.id.spParlimen, "Subang");
        select(basic, R.id.spDUN, "Kota Anggerik");
        ((EditText) basic.findViewById(R.id.etMobilePhone)).setText("019-8765432");
        shadowOf(basic).clickMenuItem(R.id.menuSave);
        waitForCalls();
        // After the success toast, the server must hold the three chosen places and the new phone
        // number.
        assertEquals("Update profile successful..", ShadowToast.getTextOfLatestToast());
        JSONObject held = get("users/1");
        assertEquals("Selangor", held.getString("state"));
        assertEquals("Subang", held.getString("parlimen"));
        assertEquals("Kota Anggerik", held.getString("dun"));
        assertEquals("019-8765432", held.getString("mobile_phone"));

        click(info, R.id.tvEmpUpdate);
        ProfileUpdateEmploymentActivity emp = next(info, ProfileUpdateEmploymentActivity.class);
        assertEquals("BEKERJA KERAJAAN", ((Spinner) emp.findViewById(R.id.spEmpStatus)).getSelectedItem());
        assertEquals("Pegawai Pertanian", text(emp, R.id.etEmpPosition));
        // Choosing SEDANG BELAJAR hides the position field. The save then sends status, org name
        // and study duration under employment.
        select(emp, R.id.spEmpStatus, "SEDANG BELAJAR");
        assertEquals(View.GONE, emp.findViewById(R.id.etEmpPosition).getVisibility());
        ((EditText) emp.findViewById(R.id.etEmpOrgName)).setText("Universiti Malaya");
        ((EditText) emp.findViewById(R.id.etEmpStudyDuration)).setText("3 tahun");
        shadowOf(emp).clickMenuItem(R.id.menuSave);
        waitForCalls();
        JSONObject employment = get("users/1").getJSONObject("employment");
        assertEquals("SEDANG BELAJAR", employment.getString("status"));
        assertEquals("Universiti Malaya", employment.getString("org_name"));
        assertEquals("3 tahun", employment.getString("study_duration"));
    }

    @Test
    public void theFormShowsTheSavedStateParlimenAndDunAgain() throws Exception {
        MainActivity main = signIn("ahmad", "ahmad1234");
        HashMap<String, String> saved = new HashMap<>();
        saved.put("state", "Selangor");
        saved.put("parlimen", "Subang");
        saved.put("dun", "Kota Anggerik");
        // The places are saved through the API before the screens open, so both the info page and
        // the form must show them from the server.
        call("POST", "users/profile", saved);
        ProfileInfoActivity info = profileInfo(main);
        assertEquals("Subang", text(info, R.id.tvParlimen));
        click(info, R.id.tvPersonalUpdate);
        ProfileUpdateBasicActivity basic = next(info, ProfileUpdateBasicActivity.class);
        assertEquals("Selangor", ((Spinner) basic.findViewById(R.id.spState)).getSelectedItem());
        assertEquals("Subang", ((Spinner) basic.findViewById(R.id.spParlimen)).getSelectedItem());
        assertEquals("Kota Anggerik", ((Spinner) basic.findViewById(R.id.spDUN)).getSelectedItem());
    }

    @Test
    public void nullFieldsStayEmptyAndARefusalWithoutAMessageClosesTheWait() throws Exception {
        // The fields that are null must show as empty text. A 500 reply with a failed status and
        // no message must end the wait with the toast "500: ", which is the code followed by an
        // empty message.
        String refusing = otherServer(500, "{\"status\": \"failed\", \"code\": 500, \"mobile_phone\": null,"
                + " \"employment\": {\"status\": \"BEKERJA KERAJAAN\", \"position\": \"Pegawai\", \"fax_number\": null}}", 0);
        ProfileUpdateBasicActivity basic = launch(ProfileUpdateBasicActivity.class,
                at(ProfileUpdateBasicActivity.class, refusing).putExtra("state", "").putExtra("parlimen", ""));
        assertEquals("", text(basic, R.id.etMobilePhone));
        shadowOf(basic).clickMenuItem(R.id.menuSave);
        waitForCalls();
        assertEquals("500: ", ShadowToast.getTextOfLatestToast());

        ProfileUpdateEmploymentActivity emp = launch(ProfileUpdateEmploymentActivity.class, at(ProfileUpdateEmploymentActivity.class, refusing));
        assertEquals("Pegawai", text(emp, R.id.etEmpPosition));
        assertEquals("", text(emp, R.id.etEmpFaxNo));
        shadowOf(emp).clickMenuItem(R.id.menuSave);
        waitForCalls();
        assertEquals("500: ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotatingWhileTheProfileLoadsLeavesNoDialogOnTheOldScreen() throws Exception {
        // With a 1500 ms delay, the dialog is up as soon as the screen is created. After rotation,
        // none may show.
        ProfileInfoActivity info = start(ProfileInfoActivity.class, at(ProfileInfoActivity.class, otherServer(200, "{}", 1500)));
        assertTrue(dialogShowsOn(info));
        rotate(info);
        assertFalse(dialogShowsOn(info));
        settle();
    }

    @Test
    public void employmentFieldsFollowTheStatus() {
        ProfileInfoActivity info = profileInfo(signIn("siti", "siti12345"));
        click(info, R.id.tvEmpUpdate);
        ProfileUpdateEmploymentActivity emp = next(info, ProfileUpdateEmploymentActivity.class);
        // The visibility of these eight views is read in this order into a string of '1' for
        // VISIBLE and '0' otherwise. For example, SEDANG BELAJAR gives 10000110, so only org name,
        // study duration and study level show.
        int[] fields = {R.id.etEmpOrgName, R.id.etEmpProjectSize, R.id.etEmpMarketing, R.id.etEmpPosition,
                R.id.etEmpPhoneNo, R.id.etEmpStudyDuration, R.id.spEmpStudyLevel, R.id.spEmpNoJobReason};
        String[][] shown = {
                {"USAHAWAN", "11111000"},
                {"BEKERJA SEKTOR SWASTA", "10011000"},
                {"BEKERJA BADAN BERKANUN", "10011000"},
                {"BEKERJA KERAJAAN", "10011000"},
                {"SEDANG BELAJAR", "10000110"},
                {"TIDAK BEKERJA", "00000001"}};
        for (String[] status : shown) {
            select(emp, R.id.spEmpStatus, status[0]);
            StringBuilder visible = new StringBuilder();
            for (int id : fields) {
                visible.append(emp.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
            }
            // The status is used as the assertion message, so a failure names the status that
            // showed the wrong fields.
            assertEquals(status[0], status[1], visible.toString());
        }
    }

    @Test
    public void chosenPictureBecomesTheProfilePicture() throws Exception {
        MainActivity main = signIn("ahmad", "ahmad1234");
        tab(main, R.id.tabProfile).findViewById(R.id.ivProfilePicture).performClick();
        ProfileUpdatePictureActivity picture = next(main, ProfileUpdatePictureActivity.class);
        click(picture, R.id.btnChoose);
        // The choose button must start a content picker for any image type, expecting a result.
        Intent pick = shadowOf(picture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        byte[] chosen = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3, 4};
        Uri uri = Uri.parse("content://media/external/images/7");
        // The chosen bytes are registered for this URI on the content resolver. Returning the URI
        // as the picker's result is what starts the upload.
        shadowOf(picture.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(chosen));
        shadowOf(picture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitForCalls();
        assertEquals("Update picture successful..", ShadowToast.getTextOfLatestToast());

        // The signed-in user stored in preferences and the server must agree on the new picture
        // URL. It must differ from the default avatar, and fetching it must return exactly the
        // chosen bytes.
        String url = new JSONObject(prefs.getString("AUTH_JSON_USER", null)).getString("picture_url");
        assertEquals(url, get("users/1").getString("picture_url"));
        assertNotEquals(server.baseUrl() + "pictures/avatar1.png", url);
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(chosen, served.readAllBytes());
        }
    }

    /**
     * Opens the info page through the profile tab's details entry, as a user would.
     */
    private ProfileInfoActivity profileInfo(MainActivity main) {
        tab(main, R.id.tabProfile).findViewById(R.id.llProfileDetails).performClick();
        return next(main, ProfileInfoActivity.class);
    }

    private void select(Activity activity, int id, String item) {
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Entries are matched with equals on the adapter item, so item must be the exact
            // string. A missing entry fails with the adapter in the message.
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // Waiting here lets work started by the selection finish before the caller reads
                // the form or selects further.
                waitForCalls();
                return;
            }
        }
        throw new AssertionError(item + " not in " + spinner.getAdapter());
    }
}
