/*
 * Shows the signed-in user's profile and opens the screens that edit it. onCreate takes the server
 * URL and API key from the launching intent and binds every view. It fills the picture, name and
 * last-update label from values cached in the default SharedPreferences, and wires three click
 * handlers that forward the URL and key to the basic, employment and picture update screens. When
 * a network is up, it starts CloudFetchProfileDetailsTask, which fetches the user record in the
 * background. The task's onPostExecute fills the text views and calls updateExtraFields, which
 * shows or hides the employment rows to match the returned status.
 */
package my.gov.zalnelor.myALUMNI.profile;

import android.annotation.SuppressLint;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInfoActivity extends AppCompatActivity {

    /**
     * Plain views bound once in onCreate; onPostExecute and updateExtraFields dereference them
     * later, so the binding has to finish before the fetch task starts.
     */
    TextView tvName;
    TextView tvDescription;
    TextView tvNickname;
    TextView tvEmail;
    TextView tvDOB;
    TextView tvMaritalStatus;
    TextView tvAddress;
    TextView tvPostcode;
    TextView tvState;
    TextView tvParlimen;
    TextView tvDUN;
    TextView tvHousePhone;
    TextView tvMobilePhone;
    TextView tvInstitution;
    TextView tvCourse;
    TextView tvLevel;
    TextView tvYear;
    TextView tvEmpStatus;
    /**
     * Each tvtEmp… view is paired with the tvEmp… view of the same suffix, and updateExtraFields
     * always sets both members of a pair to the same visibility.
     */
    TextView tvtEmpArgiculture;
    TextView  tvEmpArgiculture;
    TextView tvtEmpField;
    TextView  tvEmpField;
    TextView tvtEmpProjectSize;
    TextView  tvEmpProjectSize;
    TextView tvtEmpOrgName;
    TextView  tvEmpOrgName;
    TextView tvtEmpPosition;
    TextView  tvEmpPosition;
    TextView tvtEmpIncome;
    TextView  tvEmpIncome;
    TextView tvtEmpOrgAdrress;
    TextView  tvEmpOrgAdrress;
    TextView tvtEmpPostcode;
    TextView  tvEmpPostcode;
    TextView tvtEmpState;
    TextView  tvEmpState;
    TextView tvtEmpPhoneNo;
    TextView  tvEmpPhoneNo;
    TextView tvtEmpFaxNo;
    TextView  tvEmpFaxNo;
    TextView tvtEmpEmail;
    TextView  tvEmpEmail;
    TextView tvtEmpMarketing;
    TextView  tvEmpMarketing;
    TextView tvtEmpStudyDuration;
    TextView  tvEmpStudyDuration;
    TextView tvtEmpStudyLevel;
    TextView  tvEmpStudyLevel;
    TextView tvtEmpNoJobReason;
    TextView  tvEmpNoJobReason;

    TextView tvPersonalUpdate;
    /**
     * Both are replaced in onCreate by intent extras, so they are null if the launcher omitted
     * them; both are passed on to every update screen, and the fetch task builds its request from
     * them.
     */
    private String serverUrl = "";
    private String apiKey = "";



    /**
     * One parser for the activity, used only from the fetch task's background thread.
     */
    JSONParser jsonParser = new JSONParser();

    /**
     * Stays null unless the cached user JSON parses; the picture click handler forwards it only
     * when set.
     */
    JSONObject jsonUser = null;
    /**
     * Read from preferences in onCreate and sent as the authkey request header; null when no key
     * is stored.
     */
    String authKey;
    String pictureUrl = "";

    int personId = 0;
    ImageView ivProfilePicture = null;
    TextView tvEmpUpdate = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);        //activate the back button on header action bar
        getSupportActionBar().setTitle(R.string.personal_profile);


        Intent intent = getIntent();
        // getStringExtra yields null for a missing extra, which then flows into the forwarded
        // extras and the request URL.
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");

        personId = intent.getIntExtra("id", 0);


        // Binding comes before any listener or task setup, because the handlers and the later
        // fetch read these fields.
        ivProfilePicture = findViewById(R.id.ivProfilePicture);
        tvName = findViewById(R.id.tvName);
        tvDescription = findViewById(R.id.tvDescription);
        tvNickname = findViewById(R.id.tvNickname);
        tvEmail = findViewById(R.id.tvEmail);
        tvDOB = findViewById(R.id.tvDOB);
        tvMaritalStatus = findViewById(R.id.tvMaritalStatus);
        tvAddress = findViewById(R.id.tvAddress);
        tvPostcode = findViewById(R.id.tvPostcode);
        tvState = findViewById(R.id.tvState);
        tvParlimen = findViewById(R.id.tvParlimen);
        tvDUN = findViewById(R.id.tvDUN);
        tvHousePhone = findViewById(R.id.tvHousePhone);
        tvMobilePhone = findViewById(R.id.tvMobilePhone);
        tvInstitution = findViewById(R.id.tvInstitution);
        tvCourse = findViewById(R.id.tvCourse);
        tvLevel = findViewById(R.id.tvLevel);
        tvYear = findViewById(R.id.tvYear);
        tvEmpStatus = findViewById(R.id.tvEmpStatus);
        tvtEmpArgiculture = findViewById(R.id.tvtEmpArgiculture);
        tvEmpArgiculture = findViewById(R.id.tvEmpArgiculture);
        tvtEmpField = findViewById(R.id.tvtEmpField);
        tvEmpField = findViewById(R.id.tvEmpField);
        tvtEmpProjectSize = findViewById(R.id.tvtEmpProjectSize);
        tvEmpProjectSize = findViewById(R.id.tvEmpProjectSize);
        tvtEmpOrgName = findViewById(R.id.tvtEmpOrgName);
        tvEmpOrgName = findViewById(R.id.tvEmpOrgName);
        tvtEmpPosition = findViewById(R.id.tvtEmpPosition);
        tvEmpPosition = findViewById(R.id.tvEmpPosition);
        tvtEmpIncome = findViewById(R.id.tvtEmpIncome);
        tvEmpIncome = findViewById(R.id.tvEmpIncome);
        tvtEmpOrgAdrress = findViewById(R.id.tvtEmpOrgAdrress);
        tvEmpOrgAdrress = findViewById(R.id.tvEmpOrgAdrress);
        tvtEmpPostcode = findViewById(R.id.tvtEmpPostcode);
        tvEmpPostcode = findViewById(R.id.tvEmpPostcode);
        tvtEmpState = findViewById(R.id.tvtEmpState);
        tvEmpState = findViewById(R.id.tvEmpState);
        tvtEmpPhoneNo = findViewById(R.id.tvtEmpPhoneNo);
        tvEmpPhoneNo = findViewById(R.id.tvEmpPhoneNo);
        tvtEmpFaxNo = findViewById(R.id.tvtEmpFaxNo);
        tvEmpFaxNo = findViewById(R.id.tvEmpFaxNo);
        tvtEmpEmail = findViewById(R.id.tvtEmpEmail);
        tvEmpEmail = findViewById(R.id.tvEmpEmail);
        tvtEmpMarketing = findViewById(R.id.tvtEmpMarketing);
        tvEmpMarketing = findViewById(R.id.tvEmpMarketing);
        tvtEmpStudyDuration = findViewById(R.id.tvtEmpStudyDuration);
        tvEmpStudyDuration = findViewById(R.id.tvEmpStudyDuration);
        tvtEmpStudyLevel = findViewById(R.id.tvtEmpStudyLevel);
        tvEmpStudyLevel = findViewById(R.id.tvEmpStudyLevel);
        tvtEmpNoJobReason = findViewById(R.id.tvtEmpNoJobReason);
        tvEmpNoJobReason = findViewById(R.id.tvEmpNoJobReason);


        tvPersonalUpdate = findViewById(R.id.tvPersonalUpdate);
        // Opens the basic-details editor with the connection settings and the state and parlimen
        // values currently on screen.
        tvPersonalUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ProfileUpdateBasicActivity.class);

                intent.putExtra("server_url", serverUrl);
                intent.putExtra("api_key", apiKey);

                // getText returns a CharSequence, so these extras are stored as CharSequence
                // values; before the fetch completes they hold whatever text the layout declares.
                intent.putExtra("state", tvState.getText());
                intent.putExtra("parlimen", tvParlimen.getText());

                startActivity(intent);
            }
        });

        tvEmpUpdate = findViewById(R.id.tvEmpUpdate);
        tvEmpUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the employment editor; unlike the basic editor it receives only the server
                // URL and API key.
                Intent intent = new Intent(getApplicationContext(), ProfileUpdateEmploymentActivity.class);

                intent.putExtra("server_url", serverUrl);
                intent.putExtra("api_key", apiKey);

                startActivity(intent);
            }
        });


        //get user profile image from preference / cache
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The auth key and the cached user JSON are both read here, and either one may be null if
        // nothing was stored.
        authKey = prefs.getString("AUTH_KEY", null);
        String userJson = prefs.getString("AUTH_JSON_USER", null);

        // Remains 0 when the cache is empty, fails to parse or lacks an id; the fetch is then sent
        // to users/0.
        int userId = 0;
        if (userJson != null) {
            try {
                // A parse failure throws straight to the catch, so neither the picture, the name
                // nor the id is applied.
                jsonUser = new JSONObject(userJson);

                if(jsonUser.has("picture_url")) {
                    pictureUrl = jsonUser.getString("picture_url");

                    // Appending the current time gives each load a distinct URL, so an image
                    // cached under an earlier URL is not reused after the picture changes.
                    Picasso.get().load(jsonUser.getString("picture_url") + "?=" + System.currentTimeMillis()).fit().into(ivProfilePicture);

                }

                if(jsonUser.has("name")) {
                    tvName.setText(jsonUser.getString("name"));
                }

                if(jsonUser.has("id")) {
                    // getInt throws if id is not numeric, which leaves userId at 0 and is only
                    // logged.
                    userId = jsonUser.getInt("id");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //display last update
        String lastUpdateDate = prefs.getString("EMP_STATUS_LAST_UPDATE", null);

        // The formatter uses the default locale; the annotation silences the lint warning about
        // that.
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        if (lastUpdateDate != null) {
            try {
                // parse(String) reads from the start and may ignore trailing text, so a stored
                // value with a time after the date still parses; unparsable text leaves the label
                // at its layout value.
                Date date1 = sdf1.parse(lastUpdateDate);

                DateFormat dateFormatNeeded  = new SimpleDateFormat("dd-MM-yyyy");

                String txtDate = dateFormatNeeded.format(date1);
                TextView tvLastUpdate = findViewById(R.id.tvLastUpdate);
                // The dd-MM-yyyy pattern gives ten characters for a four-digit year, so the
                // substring keeps the whole date; the stored yyyy-MM-dd form is shown as
                // dd-MM-yyyy.
                tvLastUpdate.setText(getResources().getString(R.string.last_update) + ": " + txtDate.substring(0, 10));

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        //clicked on profile picture image
        ivProfilePicture = findViewById(R.id.ivProfilePicture);
        // Opens the picture editor and hands it the cached user JSON as a string when it was
        // parsed.
        ivProfilePicture.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Intent i = new Intent(ProfileInfoActivity.this, ProfileUpdatePictureActivity.class);

                        i.putExtra("server_url", serverUrl);
                        i.putExtra("api_key", apiKey);

                        if(jsonUser != null) {
                            i.putExtra("json_user", jsonUser.toString());
                        }


                        startActivity(i);
                    }
                });


        //is network connected
        if (isConnected(getApplicationContext()) == true) {
            // Without a connection no request is made, and the screen shows only cached values and
            // the layout defaults.
            System.out.println("Fetching post from cloud");

            //create query parameters and headers for the request
            HashMap<String, String> params = new HashMap<>();
            // The query map is sent empty; the API key and auth key travel only as headers.
            HashMap<String, String> headers = new HashMap<>();
            headers.put("apikey", apiKey);
            headers.put("authkey", authKey);

            // An AsyncTask instance can run once, so each visit to this screen creates a new task.
            new CloudFetchProfileDetailsTask(ProfileInfoActivity.this, params, headers, userId).execute();
        }
    }

    //fetch user profile details from CLOUD in the background
    private class CloudFetchProfileDetailsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Built when the task is constructed, from serverUrl as it stands then; "users" is
         * appended directly, so the base is expected to end with a separator.
         */
        private String url = serverUrl + "users";
        private ProgressDialog pDialog;
        /**
         * Doubles as the success flag: it is non-null only when a response arrived and parsed as a
         * JSON object.
         */
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;
        int userId = 0;

        /**
         * Keeps the caller's maps and user id without copying them; the context is used for the
         * progress dialog.
         */
        CloudFetchProfileDetailsTask(Context context, HashMap<String, String> params, HashMap<String, String> headers, int userId) {
            this.context = context;
            this.params = params;
            this.headers = headers;
            this.userId = userId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the user cannot dismiss it while the request is running. It
            // closes in onPostExecute, or when the screen is destroyed.
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(ProfileInfoActivity.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String json = "";

            // Runs once per task, so the id is appended a single time; for userId 42 the request
            // goes to the base URL followed by users/42.
            url = url + "/" + userId;

            // Making a request to url and getting response
            json = jsonParser.makeServiceCall(url, "GET", this.params, this.headers);

            // A null response leaves jsonMain null; a body that is not a JSON object is logged and
            // also leaves it null.
            if (json != null) {
                try {
                    jsonMain = new JSONObject(json);

                } catch (JSONException e) {
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }


            // Results are not returned; they are handed to onPostExecute through jsonMain.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When the request or its parsing failed, jsonMain is null, and all views keep the
            // cached or layout values. The toast is shown only when data arrived.
            if (jsonMain != null) {
                Toast.makeText(getApplicationContext(), "Terdapat data baru..", Toast.LENGTH_SHORT).show();
                try {
                    // Description is set only when both keys exist; gender A and race B are shown
                    // as "A | B".
                    if (jsonMain.has("gender") && jsonMain.has("race")) {
                        tvDescription.setText(jsonMain.getString("gender") + " | " + jsonMain.getString("race"));
                    }
                    if (jsonMain.has("nicename")) {
                        tvNickname.setText(jsonMain.getString("nicename"));
                    }
                    if (jsonMain.has("email")) {
                        tvEmail.setText(jsonMain.getString("email"));
                    }
                    if (jsonMain.has("dob")) {
                        tvDOB.setText(jsonMain.getString("dob"));
                    }
                    if (jsonMain.has("marital_status")) {
                        tvMaritalStatus.setText(jsonMain.getString("marital_status"));
                    }
                    if (jsonMain.has("address")) {
                        tvAddress.setText(jsonMain.getString("address"));
                    }
                    if (jsonMain.has("postcode")) {
                        tvPostcode.setText(jsonMain.getString("postcode"));
                    }
                    if (jsonMain.has("state")) {
                        tvState.setText(jsonMain.getString("state"));
                    }
                    if (jsonMain.has("parlimen")) {
                        tvParlimen.setText(jsonMain.getString("parlimen"));
                    }
                    if (jsonMain.has("dun")) {
                        tvDUN.setText(jsonMain.getString("dun"));
                    }
                    if (jsonMain.has("house_phone")) {
                        tvHousePhone.setText(jsonMain.getString("house_phone"));
                    }
                    if (jsonMain.has("mobile_phone")) {
                        tvMobilePhone.setText(jsonMain.getString("mobile_phone"));
                    }
                    // getJSONObject throws when education is absent, which skips every later
                    // field, employment included; fields already set stay set.
                    if (jsonMain.getJSONObject("education").has("institution")) {
                        tvInstitution.setText(jsonMain.getJSONObject("education").getString("institution"));
                    }
                    if (jsonMain.getJSONObject("education").has("course")) {
                        tvCourse.setText(jsonMain.getJSONObject("education").getString("course"));
                    }
                    if (jsonMain.getJSONObject("education").has("level")) {
                        tvLevel.setText(jsonMain.getJSONObject("education").getString("level"));
                    }
                    if (jsonMain.getJSONObject("education").has("year")) {
                        tvYear.setText(jsonMain.getJSONObject("education").getString("year"));
                    }
                    // Employment must be an object too, or the catch skips all employment fields.
                    if (jsonMain.getJSONObject("employment").has("status")) {
                        tvEmpStatus.setText(jsonMain.getJSONObject("employment").getString("status"));
                        // Visibility is applied as soon as the status is read, before the
                        // remaining employment values are filled; values are still written to
                        // views it hides.
                        updateExtraFields(jsonMain.getJSONObject("employment").getString("status"));
                    }
                    if (jsonMain.getJSONObject("employment").has("agriculture")) {
                        tvEmpArgiculture.setText(jsonMain.getJSONObject("employment").getString("agriculture"));
                    }
                    if (jsonMain.getJSONObject("employment").has("field")) {
                        tvEmpField.setText(jsonMain.getJSONObject("employment").getString("field"));
                    }
                    if (jsonMain.getJSONObject("employment").has("project_size")) {
                        tvEmpProjectSize.setText(jsonMain.getJSONObject("employment").getString("project_size"));
                    }
                    if (jsonMain.getJSONObject("employment").has("org_name")) {
                        tvEmpOrgName.setText(jsonMain.getJSONObject("employment").getString("org_name"));
                    }
                    if (jsonMain.getJSONObject("employment").has("position")) {
                        tvEmpPosition.setText(jsonMain.getJSONObject("employment").getString("position"));
                    }
                    if (jsonMain.getJSONObject("employment").has("salary")) {
                        tvEmpIncome.setText(jsonMain.getJSONObject("employment").getString("salary"));
                    }
                    if (jsonMain.getJSONObject("employment").has("address")) {
                        tvEmpOrgAdrress.setText(jsonMain.getJSONObject("employment").getString("address"));
                    }
                    if (jsonMain.getJSONObject("employment").has("postcode")) {
                        tvEmpPostcode.setText(jsonMain.getJSONObject("employment").getString("postcode"));
                    }
                    if (jsonMain.getJSONObject("employment").has("state")) {
                        tvEmpState.setText(jsonMain.getJSONObject("employment").getString("state"));
                    }
                    if (jsonMain.getJSONObject("employment").has("phone_number")) {
                        tvEmpPhoneNo.setText(jsonMain.getJSONObject("employment").getString("phone_number"));
                    }
                    if (jsonMain.getJSONObject("employment").has("fax_number")) {
                        tvEmpFaxNo.setText(jsonMain.getJSONObject("employment").getString("fax_number"));
                    }
                    if (jsonMain.getJSONObject("employment").has("email")) {
                        tvEmpEmail.setText(jsonMain.getJSONObject("employment").getString("email"));
                    }
                    if (jsonMain.getJSONObject("employment").has("marketing")) {
                        tvEmpMarketing.setText(jsonMain.getJSONObject("employment").getString("marketing"));
                    }
                    if (jsonMain.getJSONObject("employment").has("study_duration")) {
                        tvEmpStudyDuration.setText(jsonMain.getJSONObject("employment").getString("study_duration"));
                    }
                    if (jsonMain.getJSONObject("employment").has("study_level")) {
                        tvEmpStudyLevel.setText(jsonMain.getJSONObject("employment").getString("study_level"));
                    }
                    if (jsonMain.getJSONObject("employment").has("nojob_reason")) {
                        tvEmpNoJobReason.setText(jsonMain.getJSONObject("employment").getString("nojob_reason"));
                    }
                    // Debug output only; getString throws if org_name is missing, but every
                    // setText has already run by then, so only the log line is lost.
                    System.out.println("OrgName: " + jsonMain.getJSONObject("employment").getString("org_name") + "|" + tvEmpOrgName.getText());



                } catch (JSONException e) {
                    // Any JSON error ends the filling early and is only logged, leaving earlier
                    // fields updated and later ones at their old text.
                    e.printStackTrace();
                }
            }
            // Dismiss the progress dialog
            if (pDialog.isShowing()) {
                // Runs whether or not data arrived, so the non-cancelable dialog is always closed
                // once the task finishes.
                pDialog.dismiss();
            }

        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; any other item goes to the superclass.
        int id = item.getItemId();

        // close this screen when the home/up button is pressed
        if (id == android.R.id.home) {
            // Finishing returns to the previous screen without starting any activity.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    //testing internet connection
    public boolean isConnected(Context context) {
        // getActiveNetworkInfo returns null when no network is active, and that case yields false.
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Called from onPostExecute with the status string. A null status fails every equalsIgnoreCase
     * test, so visibility stays as it was, which before any call is the layout's own setting.
     */
    public void updateExtraFields(String empStatus) {

        // Every branch sets all sixteen label/value pairs. Switching status therefore never
        // leaves a field showing from an earlier call. A new field has to be set in every branch.
        // Matching ignores case. A status that matches none of the four branches leaves visibility
        // unchanged.
        if("USAHAWAN".equalsIgnoreCase(empStatus)) {
            // Status USAHAWAN shows thirteen pairs, including project size and marketing, and
            // hides study duration, study level and the no-job reason.
            tvEmpArgiculture.setVisibility(View.VISIBLE);
            tvtEmpArgiculture.setVisibility(View.VISIBLE);
            tvEmpField.setVisibility(View.VISIBLE);
            tvtEmpField.setVisibility(View.VISIBLE);
            tvEmpOrgName.setVisibility(View.VISIBLE);
            tvtEmpOrgName.setVisibility(View.VISIBLE);
            tvEmpProjectSize.setVisibility(View.VISIBLE);
            tvtEmpProjectSize.setVisibility(View.VISIBLE);
            tvEmpPosition.setVisibility(View.VISIBLE);
            tvtEmpPosition.setVisibility(View.VISIBLE);
            tvEmpIncome.setVisibility(View.VISIBLE);
            tvtEmpIncome.setVisibility(View.VISIBLE);
            tvEmpOrgAdrress.setVisibility(View.VISIBLE);
            tvtEmpOrgAdrress.setVisibility(View.VISIBLE);
            tvEmpPostcode.setVisibility(View.VISIBLE);
            tvtEmpPostcode.setVisibility(View.VISIBLE);
            tvEmpState.setVisibility(View.VISIBLE);
            tvtEmpState.setVisibility(View.VISIBLE);
            tvEmpPhoneNo.setVisibility(View.VISIBLE);
            tvtEmpPhoneNo.setVisibility(View.VISIBLE);
            tvEmpFaxNo.setVisibility(View.VISIBLE);
            tvtEmpFaxNo.setVisibility(View.VISIBLE);
            tvEmpEmail.setVisibility(View.VISIBLE);
            tvtEmpEmail.setVisibility(View.VISIBLE);
            tvEmpMarketing.setVisibility(View.VISIBLE);
            tvtEmpMarketing.setVisibility(View.VISIBLE);
            tvEmpStudyDuration.setVisibility(View.GONE);
            tvtEmpStudyDuration.setVisibility(View.GONE);
            tvEmpStudyLevel.setVisibility(View.GONE);
            tvtEmpStudyLevel.setVisibility(View.GONE);
            tvEmpNoJobReason.setVisibility(View.GONE);
            tvtEmpNoJobReason.setVisibility(View.GONE);
        }
        else if("BEKERJA SEKTOR SWASTA".equalsIgnoreCase(empStatus) || "BEKERJA BADAN BERKANUN".equalsIgnoreCase(empStatus) || "BEKERJA KERAJAAN".equalsIgnoreCase(empStatus)) {
            // These three statuses share one layout: eleven pairs visible, with project size,
            // marketing, both study fields and the no-job reason hidden.
            tvEmpArgiculture.setVisibility(View.VISIBLE);
            tvtEmpArgiculture.setVisibility(View.VISIBLE);
            tvEmpField.setVisibility(View.VISIBLE);
            tvtEmpField.setVisibility(View.VISIBLE);
            tvEmpOrgName.setVisibility(View.VISIBLE);
            tvtEmpOrgName.setVisibility(View.VISIBLE);
            tvEmpProjectSize.setVisibility(View.GONE);
            tvtEmpProjectSize.setVisibility(View.GONE);
            tvEmpPosition.setVisibility(View.VISIBLE);
            tvtEmpPosition.setVisibility(View.VISIBLE);
            tvEmpIncome.setVisibility(View.VISIBLE);
            tvtEmpIncome.setVisibility(View.VISIBLE);
            tvEmpOrgAdrress.setVisibility(View.VISIBLE);
            tvtEmpOrgAdrress.setVisibility(View.VISIBLE);
            tvEmpPostcode.setVisibility(View.VISIBLE);
            tvtEmpPostcode.setVisibility(View.VISIBLE);
            tvEmpState.setVisibility(View.VISIBLE);
            tvtEmpState.setVisibility(View.VISIBLE);
            tvEmpPhoneNo.setVisibility(View.VISIBLE);
            tvtEmpPhoneNo.setVisibility(View.VISIBLE);
            tvEmpFaxNo.setVisibility(View.VISIBLE);
            tvtEmpFaxNo.setVisibility(View.VISIBLE);
            tvEmpEmail.setVisibility(View.VISIBLE);
            tvtEmpEmail.setVisibility(View.VISIBLE);
            tvEmpMarketing.setVisibility(View.GONE);
            tvtEmpMarketing.setVisibility(View.GONE);
            tvEmpStudyDuration.setVisibility(View.GONE);
            tvtEmpStudyDuration.setVisibility(View.GONE);
            tvEmpStudyLevel.setVisibility(View.GONE);
            tvtEmpStudyLevel.setVisibility(View.GONE);
            tvEmpNoJobReason.setVisibility(View.GONE);
            tvtEmpNoJobReason.setVisibility(View.GONE);
        }
        else if("SEDANG BELAJAR".equalsIgnoreCase(empStatus)) {
            // Status SEDANG BELAJAR keeps agriculture, field, organisation name and address,
            // postcode and state, adds study duration and level, and hides the other eight pairs.
            tvEmpArgiculture.setVisibility(View.VISIBLE);
            tvtEmpArgiculture.setVisibility(View.VISIBLE);
            tvEmpField.setVisibility(View.VISIBLE);
            tvtEmpField.setVisibility(View.VISIBLE);
            tvEmpOrgName.setVisibility(View.VISIBLE);
            tvtEmpOrgName.setVisibility(View.VISIBLE);
            tvEmpProjectSize.setVisibility(View.GONE);
            tvtEmpProjectSize.setVisibility(View.GONE);
            tvEmpPosition.setVisibility(View.GONE);
            tvtEmpPosition.setVisibility(View.GONE);
            tvEmpIncome.setVisibility(View.GONE);
            tvtEmpIncome.setVisibility(View.GONE);
            tvEmpOrgAdrress.setVisibility(View.VISIBLE);
            tvtEmpOrgAdrress.setVisibility(View.VISIBLE);
            tvEmpPostcode.setVisibility(View.VISIBLE);
            tvtEmpPostcode.setVisibility(View.VISIBLE);
            tvEmpState.setVisibility(View.VISIBLE);
            tvtEmpState.setVisibility(View.VISIBLE);
            tvEmpPhoneNo.setVisibility(View.GONE);
            tvtEmpPhoneNo.setVisibility(View.GONE);
            tvEmpFaxNo.setVisibility(View.GONE);
            tvtEmpFaxNo.setVisibility(View.GONE);
            tvEmpEmail.setVisibility(View.GONE);
            tvtEmpEmail.setVisibility(View.GONE);
            tvEmpMarketing.setVisibility(View.GONE);
            tvtEmpMarketing.setVisibility(View.GONE);
            tvEmpStudyDuration.setVisibility(View.VISIBLE);
            tvtEmpStudyDuration.setVisibility(View.VISIBLE);
            tvEmpStudyLevel.setVisibility(View.VISIBLE);
            tvtEmpStudyLevel.setVisibility(View.VISIBLE);
            tvEmpNoJobReason.setVisibility(View.GONE);
            tvtEmpNoJobReason.setVisibility(View.GONE);
        }
        else if("TIDAK BEKERJA".equalsIgnoreCase(empStatus)) {
            // Status TIDAK BEKERJA hides fifteen pairs, and only the no-job reason stays visible.
            tvEmpArgiculture.setVisibility(View.GONE);
            tvtEmpArgiculture.setVisibility(View.GONE);
            tvEmpField.setVisibility(View.GONE);
            tvtEmpField.setVisibility(View.GONE);
            tvEmpOrgName.setVisibility(View.GONE);
            tvtEmpOrgName.setVisibility(View.GONE);
            tvEmpProjectSize.setVisibility(View.GONE);
            tvtEmpProjectSize.setVisibility(View.GONE);
            tvEmpPosition.setVisibility(View.GONE);
            tvtEmpPosition.setVisibility(View.GONE);
            tvEmpIncome.setVisibility(View.GONE);
            tvtEmpIncome.setVisibility(View.GONE);
            tvEmpOrgAdrress.setVisibility(View.GONE);
            tvtEmpOrgAdrress.setVisibility(View.GONE);
            tvEmpPostcode.setVisibility(View.GONE);
            tvtEmpPostcode.setVisibility(View.GONE);
            tvEmpState.setVisibility(View.GONE);
            tvtEmpState.setVisibility(View.GONE);
            tvEmpPhoneNo.setVisibility(View.GONE);
            tvtEmpPhoneNo.setVisibility(View.GONE);
            tvEmpFaxNo.setVisibility(View.GONE);
            tvtEmpFaxNo.setVisibility(View.GONE);
            tvEmpEmail.setVisibility(View.GONE);
            tvtEmpEmail.setVisibility(View.GONE);
            tvEmpMarketing.setVisibility(View.GONE);
            tvtEmpMarketing.setVisibility(View.GONE);
            tvEmpStudyDuration.setVisibility(View.GONE);
            tvtEmpStudyDuration.setVisibility(View.GONE);
            tvEmpStudyLevel.setVisibility(View.GONE);
            tvtEmpStudyLevel.setVisibility(View.GONE);
            tvEmpNoJobReason.setVisibility(View.VISIBLE);
            tvtEmpNoJobReason.setVisibility(View.VISIBLE);
        }
    }

}
