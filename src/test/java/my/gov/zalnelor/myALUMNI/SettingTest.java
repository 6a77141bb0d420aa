/*
 * Robolectric tests of the settings screen, reached from the profile tab after signing in as
 * "ahmad". They cover the language choice, saved to preferences and used at the next start. They
 * also cover the change-password dialog, both the checks made on the device and the errors
 * returned by the server. Password results are confirmed through the login API.
 */
package my.gov.zalnelor.myALUMNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import my.gov.zalnelor.myALUMNI.profile.SettingActivity;
import my.gov.zalnelor.myALUMNI.publicpost.PublicPostActivity;

import org.junit.Test;

public class SettingTest extends AppTestBase {

    @Test
    public void englishChosenInSettingsShowsAtTheNextStart() {
        SettingActivity setting = settings();
        // Malay is the choice selected before any change.
        assertTrue(((RadioButton) setting.findViewById(R.id.rbMalay)).isChecked());
        click(setting, R.id.rbEnglish);
        assertEquals("en", prefs.getString("SETTING_LANGUAGE", null));

        PublicPostActivity launcher = launch(PublicPostActivity.class, new Intent());
        // The expected texts come from an English copy of the configuration, so the check does not
        // depend on the locale the tests run under.
        Configuration english = new Configuration(launcher.getResources().getConfiguration());
        english.setLocale(Locale.ENGLISH);
        String login = launcher.createConfigurationContext(english).getString(R.string.login);
        assertEquals(login, text(launcher, R.id.tvLogin));
        // The user is still signed in, so the launcher forwards to MainActivity, whose tab labels
        // also show in English.
        MainActivity main = next(launcher, MainActivity.class);
        assertEquals(main.createConfigurationContext(english).getString(R.string.profile), text(main, R.id.tabProfile));
    }

    @Test
    public void changedPasswordSignsInAndTheOldOneNoLonger() throws Exception {
        View dialog = changePassword(settings(), "ahmad1234", "baharu2025", "baharu2025");
        // The success text appears in the same errorMessage view used for errors.
        assertEquals("Change password successful..", text(dialog, R.id.errorMessage));
        assertEquals("success", login("ahmad", "baharu2025").getString("status"));
        assertEquals("failed", login("ahmad", "ahmad1234").getString("status"));
    }

    @Test
    public void passwordChecksAndAWrongOldPasswordLeaveItUnchanged() throws Exception {
        SettingActivity setting = settings();
        // "pendek" has 6 characters, failing the 8-character minimum; the next two cases reuse the
        // old password and give a mismatched confirmation. These three messages come from the
        // app's resources, while a wrong old password brings back the server's reply as code and
        // message.
        View dialog = changePassword(setting, "ahmad1234", "pendek", "pendek");
        assertEquals(setting.getString(R.string.password_lessthan_8chars), text(dialog, R.id.errorMessage));
        // changePassword reuses the dialog found by its tag, so dialog still holds the view that
        // shows each new message.
        changePassword(setting, "ahmad1234", "ahmad1234", "ahmad1234");
        assertEquals(setting.getString(R.string.password_same_oldpassword), text(dialog, R.id.errorMessage));
        changePassword(setting, "ahmad1234", "baharu2025", "baharu2026");
        assertEquals(setting.getString(R.string.password_not_match), text(dialog, R.id.errorMessage));
        changePassword(setting, "salah12345", "baharu2025", "baharu2025");
        assertEquals("400: Old password is incorrect", text(dialog, R.id.errorMessage));
        // After four refusals the original password still signs in.
        assertEquals("success", login("ahmad", "ahmad1234").getString("status"));
    }

    @Test
    public void refusalWithoutAMessageShowsItsCodeAndClosesTheWait() throws Exception {
        SettingActivity setting = launch(SettingActivity.class,
                at(SettingActivity.class, otherServer(500, "{\"status\": \"failed\", \"code\": 500}", 0)));
        // A 500 reply carrying no message shows as the code followed by an empty message.
        assertEquals("500: ", text(changePassword(setting, "ahmad1234", "baharu2025", "baharu2025"), R.id.errorMessage));
    }

    /**
     * Signs in, opens settings from the profile tab and returns the SettingActivity that was
     * started.
     */
    private SettingActivity settings() {
        MainActivity main = signIn("ahmad", "ahmad1234");
        tab(main, R.id.tabProfile).findViewById(R.id.llSettings).performClick();
        return next(main, SettingActivity.class);
    }

    /** Types into the change-password dialog (opened once) and presses its button. */
    private View changePassword(SettingActivity setting, String old, String password, String confirm) {
        // The dialog is looked up by tag first, so it is opened only on the first call and later
        // calls type into the same view.
        DialogFragment dialog = (DialogFragment) setting.getSupportFragmentManager().findFragmentByTag("change_password");
        if (dialog == null) {
            click(setting, R.id.tvChangePassword);
            waitForCalls();
            dialog = (DialogFragment) setting.getSupportFragmentManager().findFragmentByTag("change_password");
        }
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.edtPassword)).setText(old);
        ((EditText) view.findViewById(R.id.edtNewPassword)).setText(password);
        ((EditText) view.findViewById(R.id.edtNewPassword2)).setText(confirm);
        view.findViewById(R.id.btnChangePassword).performClick();
        waitForCalls();
        // The dialog's root view is returned so callers can read errorMessage.
        return view;
    }
}
