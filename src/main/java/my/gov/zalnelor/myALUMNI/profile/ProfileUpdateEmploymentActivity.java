/*
 * Lets a signed-in user view and edit the employment section of their profile on the server.
 * onCreate builds the form, reads the server base URL and API key from the launching intent, and,
 * when a network is up, starts CloudFetchProfileDetailsTask to GET the user's record and fill the
 * spinners and text fields from its "employment" object. The chosen employment status decides
 * which fields updateExtraFields shows or hides. The Save menu item collects every field into a
 * parameter map and starts CloudUpdateEmploymentTask, which POSTs it and, on an HTTP 200 with a
 * parsed body, stores the save date in default shared preferences.
 */
package my.gov.zalnelor.myALUMNI.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen whose fields are all found in onCreate. Both inner tasks read serverUrl, apiKey and
 * the shared jsonParser from this instance, so the tasks must only be started after onCreate has
 * set those values.
 */
public class ProfileUpdateEmploymentActivity extends AppCompatActivity {

    /**
     * Set from the "server_url" and "api_key" intent extras in onCreate. Each task builds its
     * endpoint by appending a path such as "users" to serverUrl, so the base value is expected to
     * end with a separator.
     */
    private String serverUrl = "";
    private String apiKey = "";

    /**
     * Each spinner is filled from a string-array resource through the matching adapter. The fetch
     * task selects items by looking up the server's text in these adapters, so the server values
     * must match the resource entries exactly.
     */
    Spinner spEmpStatus, spEmpArgiculture, spEmpIncome, spEmpState, spEmpStudyLevel;
    ArrayAdapter<CharSequence> adapterEmpStatus, adapterEmpArgiculture, adapterEmpIncome, adapterEmpState, adapterEmpStudyLevel;
    TextView tvEmpArgiculture, tvEmpField, tvEmpOrgName, tvEmpProjectSize, tvEmpPosition, tvEmpIncome, tvEmpOrgAdrress, tvEmpPostcode, tvEmpState, tvEmpPhoneNo, tvEmpFaxNo, tvEmpEmail, tvEmpMarketing, tvEmpStudyLevel, tvEmpStudyDuration;
    EditText etEmpField, etEmpOrgName, etEmpProjectSize, etEmpPosition, etEmpOrgAdrress, etEmpPostcode, etEmpPhoneNo, etEmpFaxNo, etEmpEmail, etEmpMarketing, etEmpStudyDuration;

    /**
     * Shared by both tasks, which also read its response code after the call, so that code
     * reflects whichever request this parser made last.
     */
    JSONParser jsonParser = new JSONParser();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_updateemployment);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.view_profile);

        // The server base URL and the API key come only from the launching intent; nothing in this
        // class supplies a fallback.
        final Intent extraIntent = getIntent();

        serverUrl = extraIntent.getStringExtra("server_url");
        apiKey = extraIntent.getStringExtra("api_key");

        spEmpStatus = findViewById(R.id.spEmpStatus);
        adapterEmpStatus = ArrayAdapter.createFromResource(this, R.array.array_empstatus, android.R.layout.simple_spinner_item);
        adapterEmpStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEmpStatus.setAdapter(adapterEmpStatus);
        // Re-applies field visibility each time the user picks a status. updateExtraFields touches
        // views that are only looked up further down in onCreate, so it relies on the listener not
        // running before onCreate has finished.
        spEmpStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateExtraFields(spEmpStatus.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        tvEmpArgiculture = findViewById(R.id.tvEmpArgiculture);
        spEmpArgiculture = findViewById(R.id.spEmpArgiculture);
        adapterEmpArgiculture = ArrayAdapter.createFromResource(this, R.array.array_isagriculture, android.R.layout.simple_spinner_item);
        adapterEmpArgiculture.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEmpArgiculture.setAdapter(adapterEmpArgiculture);

        tvEmpIncome = findViewById(R.id.tvEmpIncome);
        spEmpIncome = findViewById(R.id.spEmpIncome);
        adapterEmpIncome = ArrayAdapter.createFromResource(this, R.array.array_incomerange, android.R.layout.simple_spinner_item);
        adapterEmpIncome.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEmpIncome.setAdapter(adapterEmpIncome);

        tvEmpState = findViewById(R.id.tvEmpState);
        spEmpState = findViewById(R.id.spEmpState);
        adapterEmpState = ArrayAdapter.createFromResource(this, R.array.array_state, android.R.layout.simple_spinner_item);
        adapterEmpState.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEmpState.setAdapter(adapterEmpState);

        tvEmpStudyLevel = findViewById(R.id.tvEmpStudyLevel);
        spEmpStudyLevel = findViewById(R.id.spEmpStudyLevel);
        adapterEmpStudyLevel = ArrayAdapter.createFromResource(this, R.array.array_studylevel, android.R.layout.simple_spinner_item);
        adapterEmpStudyLevel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEmpStudyLevel.setAdapter(adapterEmpStudyLevel);

        // These three fields are declared further down with the other no-job members but are set
        // here like the rest, before any visibility change can reach them.
        tvEmpNoJobReason = findViewById(R.id.tvEmpNoJobReason);
        spEmpNoJobReason = findViewById(R.id.spEmpNoJobReason);
        adapterEmpNoJobReason = ArrayAdapter.createFromResource(this, R.array.array_nojobreason, android.R.layout.simple_spinner_item);
        adapterEmpNoJobReason.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEmpNoJobReason.setAdapter(adapterEmpNoJobReason);

        tvEmpField = findViewById(R.id.tvEmpField);
        etEmpField = findViewById(R.id.etEmpField);
        tvEmpProjectSize = findViewById(R.id.tvEmpProjectSize);
        etEmpProjectSize = findViewById(R.id.etEmpProjectSize);
        tvEmpOrgName = findViewById(R.id.tvEmpOrgName);
        etEmpOrgName = findViewById(R.id.etEmpOrgName);
        tvEmpPosition = findViewById(R.id.tvEmpPosition);
        etEmpPosition = findViewById(R.id.etEmpPosition);
        tvEmpOrgAdrress = findViewById(R.id.tvEmpOrgAdrress);
        etEmpOrgAdrress = findViewById(R.id.etEmpOrgAdrress);
        tvEmpPostcode = findViewById(R.id.tvEmpPostcode);
        etEmpPostcode = findViewById(R.id.etEmpPostcode);
        tvEmpPhoneNo = findViewById(R.id.tvEmpPhoneNo);
        etEmpPhoneNo = findViewById(R.id.etEmpPhoneNo);
        tvEmpFaxNo = findViewById(R.id.tvEmpFaxNo);
        etEmpFaxNo = findViewById(R.id.etEmpFaxNo);
        tvEmpEmail = findViewById(R.id.tvEmpEmail);
        etEmpEmail = findViewById(R.id.etEmpEmail);
        tvEmpMarketing = findViewById(R.id.tvEmpMarketing);
        etEmpMarketing = findViewById(R.id.etEmpMarketing);
        tvEmpStudyDuration = findViewById(R.id.tvEmpStudyDuration);
        etEmpStudyDuration = findViewById(R.id.etEmpStudyDuration);

        // Without an active network no fetch is started, so the form keeps its resource defaults
        // and empty text fields.
        if(isConnected(getApplicationContext())){
            System.out.println("Fetching post from cloud");

            HashMap<String,String> httpparam = new HashMap<>();

            // Stays 0 when no user JSON is stored, when it has no "id", or when it fails to parse,
            // in which case the fetch requests "users/0".
            int user_id = 0;
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            String my_key = prefs.getString("AUTH_KEY", null);
            String user_json = prefs.getString("AUTH_JSON_USER", null);
            // The stored user record is a JSON string; only its integer "id" is used here, to
            // build the fetch URL.
            if (user_json != null) {
                try {
                    JSONObject json_user_cloud = new JSONObject(user_json);

                    if (json_user_cloud.has("id")) {
                        user_id = json_user_cloud.getInt("id");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Both requests send the same two headers: the API key from the intent and the auth
            // key from preferences, which is null if the user never stored one.
            HashMap<String,String> httpheader = new HashMap<>();
            httpheader.put("apikey", apiKey);
            httpheader.put("authkey", my_key);

            // The parameter map is left empty because the GET identifies the record by the user id
            // in the path, not by query parameters.
            new CloudFetchProfileDetailsTask(this, httpparam, httpheader, user_id).execute();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled here; any id other than home and menuSave falls
        // through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            // menuSave comes from R.menu.menu_save, inflated in onCreateOptionsMenu.
            case R.id.menuSave:
                // When offline nothing is sent and no message is shown, but the item still counts
                // as handled.
                if(isConnected(getApplicationContext())){
                    System.out.println("Fetching post from cloud");

                    HashMap<String,String> httpparam = new HashMap<>();

                    // Every field is sent whatever its current visibility, so a field hidden by
                    // updateExtraFields still submits whatever value it last held. For example,
                    // after switching to "TIDAK BEKERJA", an org_name loaded earlier is still
                    // posted.
                    httpparam.put("status", spEmpStatus.getSelectedItem().toString());

                    httpparam.put("agriculture", spEmpArgiculture.getSelectedItem().toString());
                    httpparam.put("field", etEmpField.getText().toString());
                    httpparam.put("org_name", etEmpOrgName.getText().toString());

                    httpparam.put("project_size", etEmpProjectSize.getText().toString());
                    httpparam.put("position", etEmpPosition.getText().toString());
                    httpparam.put("salary", spEmpIncome.getSelectedItem().toString());
                    httpparam.put("address", etEmpOrgAdrress.getText().toString());
                    httpparam.put("postcode", etEmpPostcode.getText().toString());
                    httpparam.put("state", spEmpState.getSelectedItem().toString());
                    httpparam.put("phone_number", etEmpPhoneNo.getText().toString());
                    httpparam.put("fax_number", etEmpFaxNo.getText().toString());
                    httpparam.put("email", etEmpEmail.getText().toString());
                    httpparam.put("marketing", etEmpMarketing.getText().toString());
                    httpparam.put("study_duration", etEmpStudyDuration.getText().toString());
                    // The study level and no-job reason are added only when their spinner has a
                    // selected item, which happens only if the adapter is non-empty; the other
                    // spinners are read without that check.
                    if(spEmpStudyLevel.getSelectedItem()!=null) {
                        httpparam.put("study_level", spEmpStudyLevel.getSelectedItem().toString());
                    }
                    if(spEmpNoJobReason.getSelectedItem()!=null) {
                        httpparam.put("nojob_reason", spEmpNoJobReason.getSelectedItem().toString());
                    }

                    // Only the auth key is needed for the update; the user is not named in the
                    // URL, unlike the fetch.
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                    String my_key = prefs.getString("AUTH_KEY", null);

                    HashMap<String,String> httpheader = new HashMap<>();
                    httpheader.put("apikey", apiKey);
                    httpheader.put("authkey", my_key);

                    new CloudUpdateEmploymentTask(this, httpparam, httpheader).execute();
                }
                // Save consumes the event whether or not a request was started.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the save action that onOptionsItemSelected handles under R.id.menuSave.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    /**
     * Asks the ConnectivityManager for the active network. getActiveNetworkInfo returns null when
     * no network is active, which is treated as offline.
     */
    public boolean isConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * Shows or hides field pairs (label plus input) for the given status text, compared
     * case-insensitively. Each branch sets all sixteen pairs, so switching status never leaves a
     * pair from the previous branch visible. A status that matches none of the four branches
     * changes nothing, so views keep whatever visibility they had before.
     */
    public void updateExtraFields(String strEmpStatus){
        // "USAHAWAN" shows every employment pair, including project size and marketing, and hides
        // the study and no-job pairs.
        if("USAHAWAN".equalsIgnoreCase(strEmpStatus)) {
            tvEmpArgiculture.setVisibility(View.VISIBLE);
            spEmpArgiculture.setVisibility(View.VISIBLE);
            tvEmpField.setVisibility(View.VISIBLE);
            etEmpField.setVisibility(View.VISIBLE);
            tvEmpOrgName.setVisibility(View.VISIBLE);
            etEmpOrgName.setVisibility(View.VISIBLE);

            tvEmpProjectSize.setVisibility(View.VISIBLE);
            etEmpProjectSize.setVisibility(View.VISIBLE);
            tvEmpPosition.setVisibility(View.VISIBLE);
            etEmpPosition.setVisibility(View.VISIBLE);
            tvEmpIncome.setVisibility(View.VISIBLE);
            spEmpIncome.setVisibility(View.VISIBLE);
            tvEmpOrgAdrress.setVisibility(View.VISIBLE);
            etEmpOrgAdrress.setVisibility(View.VISIBLE);
            tvEmpPostcode.setVisibility(View.VISIBLE);
            etEmpPostcode.setVisibility(View.VISIBLE);
            tvEmpState.setVisibility(View.VISIBLE);
            spEmpState.setVisibility(View.VISIBLE);
            tvEmpPhoneNo.setVisibility(View.VISIBLE);
            etEmpPhoneNo.setVisibility(View.VISIBLE);
            tvEmpFaxNo.setVisibility(View.VISIBLE);
            etEmpFaxNo.setVisibility(View.VISIBLE);
            tvEmpEmail.setVisibility(View.VISIBLE);
            etEmpEmail.setVisibility(View.VISIBLE);
            tvEmpMarketing.setVisibility(View.VISIBLE);
            etEmpMarketing.setVisibility(View.VISIBLE);
            tvEmpStudyDuration.setVisibility(View.GONE);
            etEmpStudyDuration.setVisibility(View.GONE);
            tvEmpStudyLevel.setVisibility(View.GONE);
            spEmpStudyLevel.setVisibility(View.GONE);
            tvEmpNoJobReason.setVisibility(View.GONE);
            spEmpNoJobReason.setVisibility(View.GONE);
        }else if("BEKERJA SEKTOR SWASTA".equalsIgnoreCase(strEmpStatus) || "BEKERJA BADAN BERKANUN".equalsIgnoreCase(strEmpStatus) || "BEKERJA KERAJAAN".equalsIgnoreCase(strEmpStatus)){
            tvEmpArgiculture.setVisibility(View.VISIBLE);
            spEmpArgiculture.setVisibility(View.VISIBLE);
            tvEmpField.setVisibility(View.VISIBLE);
            etEmpField.setVisibility(View.VISIBLE);
            tvEmpOrgName.setVisibility(View.VISIBLE);
            etEmpOrgName.setVisibility(View.VISIBLE);

            tvEmpProjectSize.setVisibility(View.GONE);
            etEmpProjectSize.setVisibility(View.GONE);
            tvEmpPosition.setVisibility(View.VISIBLE);
            etEmpPosition.setVisibility(View.VISIBLE);
            tvEmpIncome.setVisibility(View.VISIBLE);
            spEmpIncome.setVisibility(View.VISIBLE);
            tvEmpOrgAdrress.setVisibility(View.VISIBLE);
            etEmpOrgAdrress.setVisibility(View.VISIBLE);
            tvEmpPostcode.setVisibility(View.VISIBLE);
            etEmpPostcode.setVisibility(View.VISIBLE);
            tvEmpState.setVisibility(View.VISIBLE);
            spEmpState.setVisibility(View.VISIBLE);
            tvEmpPhoneNo.setVisibility(View.VISIBLE);
            etEmpPhoneNo.setVisibility(View.VISIBLE);
            tvEmpFaxNo.setVisibility(View.VISIBLE);
            etEmpFaxNo.setVisibility(View.VISIBLE);
            tvEmpEmail.setVisibility(View.VISIBLE);
            etEmpEmail.setVisibility(View.VISIBLE);
            tvEmpMarketing.setVisibility(View.GONE);
            etEmpMarketing.setVisibility(View.GONE);
            tvEmpStudyDuration.setVisibility(View.GONE);
            etEmpStudyDuration.setVisibility(View.GONE);
            tvEmpStudyLevel.setVisibility(View.GONE);
            spEmpStudyLevel.setVisibility(View.GONE);
            tvEmpNoJobReason.setVisibility(View.GONE);
            spEmpNoJobReason.setVisibility(View.GONE);
        }else if("SEDANG BELAJAR".equalsIgnoreCase(strEmpStatus)) {
            tvEmpArgiculture.setVisibility(View.VISIBLE);
            spEmpArgiculture.setVisibility(View.VISIBLE);
            tvEmpField.setVisibility(View.VISIBLE);
            etEmpField.setVisibility(View.VISIBLE);
            tvEmpOrgName.setVisibility(View.VISIBLE);
            etEmpOrgName.setVisibility(View.VISIBLE);

            tvEmpProjectSize.setVisibility(View.GONE);
            etEmpProjectSize.setVisibility(View.GONE);
            tvEmpPosition.setVisibility(View.GONE);
            etEmpPosition.setVisibility(View.GONE);
            tvEmpIncome.setVisibility(View.GONE);
            spEmpIncome.setVisibility(View.GONE);
            tvEmpOrgAdrress.setVisibility(View.VISIBLE);
            etEmpOrgAdrress.setVisibility(View.VISIBLE);
            tvEmpPostcode.setVisibility(View.VISIBLE);
            etEmpPostcode.setVisibility(View.VISIBLE);
            tvEmpState.setVisibility(View.VISIBLE);
            spEmpState.setVisibility(View.VISIBLE);
            tvEmpPhoneNo.setVisibility(View.GONE);
            etEmpPhoneNo.setVisibility(View.GONE);
            tvEmpFaxNo.setVisibility(View.GONE);
            etEmpFaxNo.setVisibility(View.GONE);
            tvEmpEmail.setVisibility(View.GONE);
            etEmpEmail.setVisibility(View.GONE);
            tvEmpMarketing.setVisibility(View.GONE);
            etEmpMarketing.setVisibility(View.GONE);
            tvEmpStudyDuration.setVisibility(View.VISIBLE);
            etEmpStudyDuration.setVisibility(View.VISIBLE);
            tvEmpStudyLevel.setVisibility(View.VISIBLE);
            spEmpStudyLevel.setVisibility(View.VISIBLE);
            tvEmpNoJobReason.setVisibility(View.GONE);
            spEmpNoJobReason.setVisibility(View.GONE);
        }else if("TIDAK BEKERJA".equalsIgnoreCase(strEmpStatus)) {
            tvEmpArgiculture.setVisibility(View.GONE);
            spEmpArgiculture.setVisibility(View.GONE);
            tvEmpField.setVisibility(View.GONE);
            etEmpField.setVisibility(View.GONE);
            tvEmpOrgName.setVisibility(View.GONE);
            etEmpOrgName.setVisibility(View.GONE);
            tvEmpProjectSize.setVisibility(View.GONE);
            etEmpProjectSize.setVisibility(View.GONE);
            tvEmpPosition.setVisibility(View.GONE);
            etEmpPosition.setVisibility(View.GONE);
            tvEmpIncome.setVisibility(View.GONE);
            spEmpIncome.setVisibility(View.GONE);
            tvEmpOrgAdrress.setVisibility(View.GONE);
            etEmpOrgAdrress.setVisibility(View.GONE);
            tvEmpPostcode.setVisibility(View.GONE);
            etEmpPostcode.setVisibility(View.GONE);
            tvEmpState.setVisibility(View.GONE);
            spEmpState.setVisibility(View.GONE);
            tvEmpPhoneNo.setVisibility(View.GONE);
            etEmpPhoneNo.setVisibility(View.GONE);
            tvEmpFaxNo.setVisibility(View.GONE);
            etEmpFaxNo.setVisibility(View.GONE);
            tvEmpEmail.setVisibility(View.GONE);
            etEmpEmail.setVisibility(View.GONE);
            tvEmpMarketing.setVisibility(View.GONE);
            etEmpMarketing.setVisibility(View.GONE);
            tvEmpStudyDuration.setVisibility(View.GONE);
            etEmpStudyDuration.setVisibility(View.GONE);
            tvEmpStudyLevel.setVisibility(View.GONE);
            spEmpStudyLevel.setVisibility(View.GONE);
            tvEmpNoJobReason.setVisibility(View.VISIBLE);
            spEmpNoJobReason.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fields for the no-job reason pair; they start null and are assigned in onCreate along with
     * the other views.
     */
    Spinner spEmpNoJobReason = null;
    TextView tvEmpNoJobReason = null;
    ArrayAdapter<CharSequence> adapterEmpNoJobReason = null;

    /**
     * Sends the edited employment fields as a POST and reports the outcome in a toast. Runs once:
     * onPreExecute blocks the screen with a dialog, doInBackground makes the call and parses the
     * body, onPostExecute reads the result on the UI thread.
     */
    private class CloudUpdateEmploymentTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        /**
         * Built when the task object is created, so it uses whatever serverUrl held at that
         * moment; for a base of "base/" this gives "base/users/employment".
         */
        private String url = serverUrl	+ "users/employment";
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudUpdateEmploymentTask(Context context, HashMap<String,String> params, HashMap<String,String> headers) {
            this.context = context;
            this.params = params;
            this.headers = headers;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss the dialog while the request is running;
            // onPostExecute closes it.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            // Hands the task and its dialog to TaskLifecycle together with this activity, so their
            // cleanup is tied to the activity's lifetime.
            TaskLifecycle.cancelOnDestroy(ProfileUpdateEmploymentActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Blocking network call on the background thread. A null result leaves jsonMain null,
            // which onPostExecute reports as no data or as an error, depending on the response
            // code.
            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);
            if (jsonStr != null) {
                try {
                    // A body that is not a JSON object is only logged; jsonMain stays null and the
                    // status code alone decides the message.
                    jsonMain = new JSONObject(jsonStr);
                } catch (final JSONException e) {
                    Log.e("CloudLoginTask", "Couldn't parse data");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // Any status other than 200 counts as a failure, including other 2xx codes such as
                // 201 or 204.
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Prefers the server's own error: a body like {"code":"E1","message":"bad"}
                    // shows "E1: bad". optString gives an empty string when "message" is absent,
                    // giving "E1: ".
                    if (jsonMain != null && jsonMain.has("code")) {
                        Toast.makeText(getApplicationContext(), jsonMain.getString("code")+": "+jsonMain.optString("message"), Toast.LENGTH_SHORT).show();
                    } else if (jsonParser != null) {
                        Toast.makeText(getApplicationContext(), "Error: " + jsonParser.getResponseCode(), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    // A 200 whose body was empty or failed to parse is still reported as an error,
                    // and the update date is not stored.
                    if (jsonMain == null) {
                        Toast.makeText(getApplicationContext(), "Error: No data receive..", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(), "Update employment successful..", Toast.LENGTH_SHORT).show();

                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        // Records the local date of the successful save as a four-digit year,
                        // month and day joined by hyphens under EMP_STATUS_LAST_UPDATE; apply()
                        // writes it asynchronously.
                        String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        editor.putString("EMP_STATUS_LAST_UPDATE", currentDateandTime);
                        editor.apply();
                    }
                }

                // The dialog is closed inside the try, after the toasts, so it is closed on both
                // the success and the failure path.
                if (pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the user's profile by id and copies its "employment" object into the form. Like the
     * update task it blocks the screen with a dialog, does the network work in doInBackground and
     * touches views only in onPostExecute.
     */
    private class CloudFetchProfileDetailsTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        /**
         * The user id is appended in doInBackground, not here, so for base "base/" and id 42 the
         * final request goes to "base/users/42".
         */
        private String url = serverUrl	+ "users";
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;
        /**
         * Comes from the stored user JSON in onCreate; 0 when none was available.
         */
        int userId = 0;

        CloudFetchProfileDetailsTask(Context context, HashMap<String,String> params, HashMap<String,String> headers, int userId) {
            this.context = context;
            this.params = params;
            this.headers = headers;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(ProfileUpdateEmploymentActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Changes the field in place; AsyncTask runs doInBackground once per task, so the id
            // suffix is appended once.
            url = url+"/"+userId;
            // The empty params map carries nothing; authentication goes only through the headers.
            String jsonStr = jsonParser.makeServiceCall(url, "GET", params, headers);
            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (final JSONException e) {
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Shown on every completion, before the result is checked, so it appears even when the
            // fetch failed or returned nothing.
            Toast.makeText(getApplicationContext(), "Terdapat data baru..", Toast.LENGTH_SHORT).show();

            // When the call failed or the body did not parse, the form is left untouched and only
            // the dialog is closed.
            if (jsonMain != null) {
                try {

                    // getJSONObject throws when "employment" is missing, which jumps to the catch
                    // and skips every field below; the dialog is still dismissed after the try.
                    if(jsonMain.getJSONObject("employment").has("status") && jsonMain.getJSONObject("employment").getString("status")!=null) {
                        // getPosition compares the server text with the adapter's entries by
                        // equals and returns -1 when there is no exact match, for example a value
                        // that differs only in case.
                        int spinnerPosition1 = adapterEmpStatus.getPosition(jsonMain.getJSONObject("employment").getString("status"));
                        spEmpStatus.setSelection(spinnerPosition1);

                        // Applies visibility directly after loading the status, so the form's
                        // layout follows the loaded value without depending on when the spinner
                        // listener fires.
                        if(spEmpStatus.getSelectedItem()!=null){
                            updateExtraFields(spEmpStatus.getSelectedItem().toString());
                        }
                    }

                    // The remaining spinners are matched the same way as the status, each against
                    // its own string-array resource.
                    if(jsonMain.getJSONObject("employment").has("agriculture") && jsonMain.getJSONObject("employment").getString("agriculture")!=null) {
                        int spinnerPosition2 = adapterEmpArgiculture.getPosition(jsonMain.getJSONObject("employment").getString("agriculture"));
                        spEmpArgiculture.setSelection(spinnerPosition2);
                    }

                    if(jsonMain.getJSONObject("employment").has("salary") && jsonMain.getJSONObject("employment").getString("salary")!=null) {
                        int spinnerPosition3 = adapterEmpIncome.getPosition(jsonMain.getJSONObject("employment").getString("salary"));
                        spEmpIncome.setSelection(spinnerPosition3);
                    }

                    if(jsonMain.getJSONObject("employment").has("state") && jsonMain.getJSONObject("employment").getString("state")!=null) {
                        int spinnerPosition4 = adapterEmpState.getPosition(jsonMain.getJSONObject("employment").getString("state"));
                        spEmpState.setSelection(spinnerPosition4);
                    }

                    // Study level and no-job reason are loaded even when their pairs end up
                    // hidden, so a later status change shows the stored values.
                    if(jsonMain.getJSONObject("employment").has("study_level") && jsonMain.getJSONObject("employment").getString("study_level")!=null) {
                        int spinnerPosition5 = adapterEmpStudyLevel.getPosition(jsonMain.getJSONObject("employment").getString("study_level"));
                        spEmpStudyLevel.setSelection(spinnerPosition5);
                    }

                    if(jsonMain.getJSONObject("employment").has("nojob_reason") && jsonMain.getJSONObject("employment").getString("nojob_reason")!=null) {
                        int spinnerPosition6 = adapterEmpNoJobReason.getPosition(jsonMain.getJSONObject("employment").getString("nojob_reason"));
                        spEmpNoJobReason.setSelection(spinnerPosition6);
                    }

                    // Text fields are overwritten only when the key holds a value; absent or null
                    // keys leave the field as it was.
                    if(!jsonMain.getJSONObject("employment").isNull("field")) {
                        etEmpField.setText(jsonMain.getJSONObject("employment").getString("field"));
                    }

                    if(!jsonMain.getJSONObject("employment").isNull("project_size")) {
                        etEmpProjectSize.setText(jsonMain.getJSONObject("employment").getString("project_size"));
                    }

                    if(!jsonMain.getJSONObject("employment").isNull("org_name")) {
                        etEmpOrgName.setText(jsonMain.getJSONObject("employment").getString("org_name"));
                    }

                    if(!jsonMain.getJSONObject("employment").isNull("position")) {
                        etEmpPosition.setText(jsonMain.getJSONObject("employment").getString("position"));
                    }

                    if(!jsonMain.getJSONObject("employment").isNull("address")) {
                        etEmpOrgAdrress.setText(jsonMain.getJSONObject("employment").getString("address"));
                    }

                    if(!jsonMain.getJSONObject("employment").isNull("postcode")) {
                        etEmpPostcode.setText(jsonMain.getJSONObject("employment").getString("postcode"));
                    }

                    if(!jsonMain.getJSONObject("employment").isNull("phone_number")) {
                        etEmpPhoneNo.setText(jsonMain.getJSONObject("employment").getString("phone_number"));
                    }

                    if(!jsonMain.getJSONObject("employment").isNull("fax_number")) {
                        etEmpFaxNo.setText(jsonMain.getJSONObject("employment").getString("fax_number"));
                    }

                    if(!jsonMain.getJSONObject("employment").isNull("email")) {
                        etEmpEmail.setText(jsonMain.getJSONObject("employment").getString("email"));
                    }

                    if(!jsonMain.getJSONObject("employment").isNull("marketing")) {
                        etEmpMarketing.setText(jsonMain.getJSONObject("employment").getString("marketing"));
                    }

                    if(!jsonMain.getJSONObject("employment").isNull("study_duration")) {
                        etEmpStudyDuration.setText(jsonMain.getJSONObject("employment").getString("study_duration"));
                    }

                    // Debug output comparing the server's org_name with the text field. getString
                    // throws if "org_name" is absent, which lands in the catch only after all
                    // fields above have been applied.
                    System.out.println("OrgName: "+jsonMain.getJSONObject("employment").getString("org_name")+"|"+etEmpOrgName.getText());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Runs after the try, so the dialog closes whether the JSON was missing, partial or
            // complete.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

}
