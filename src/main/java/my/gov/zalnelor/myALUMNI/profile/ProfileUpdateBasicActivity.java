/*
 * Shows a form where the signed-in user edits their basic profile: nickname, email, marital
 * status, address, postcode, phones, and a state, parlimen and DUN picked from three linked
 * spinners. Every spinner list comes from the bundled references.json asset, which is read and
 * parsed again on each lookup. Picking a state refills the parlimen list, and picking a parlimen
 * refills the DUN list; each refill selects again the values kept in the parlimen and dun fields.
 * When a network is up, onCreate GETs the profile from serverUrl + "users/<id>" and fills the
 * form, and the save menu item POSTs the form to serverUrl + "users/profile". Both requests run as
 * AsyncTasks that share one JSONParser and read its response code once the call is done.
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

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileUpdateBasicActivity extends AppCompatActivity {

    /**
     * Both are replaced from the intent extras in onCreate. The tasks append "users" and
     * "users/profile" straight onto serverUrl and add no separator of their own.
     */
    private String serverUrl = "";
    private String apiKey = "";
    /**
     * Shared by both tasks, so getResponseCode() reports whichever call last ran through this
     * parser.
     */
    JSONParser jsonParser = new JSONParser();

    EditText etNickname, etEmail, etAddress, etPostcode, etHousePhone;
    TextView tvDOB = null;
    EditText etMobilePhone = null;
    Spinner spMaritalStatus, spState, spParlimen, spDUN;
    ArrayAdapter<String> adapterState, adapterMaritalStatus, adapterParlimen;
    ArrayAdapter<String> adapterDUN = null;
    /**
     * Only parlimen starts as ""; state stays null until onCreate copies both from the intent.
     * state picks the first parlimen and DUN lists, and the state listener selects parlimen again
     * after each refill.
     */
    String state, parlimen = "";
    /** The saved DUN. With parlimen, the listeners select it again after they refill a list. */
    String dun = "";

    /**
     * The listeners set here use adapterParlimen and adapterDUN, which are built further down.
     * This works because Spinner reports selections only after onCreate returns, by which time all
     * three adapters exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_updatebasic);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.view_profile);

        Intent intent = getIntent();
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");

        state = intent.getStringExtra("state");
        parlimen = intent.getStringExtra("parlimen");

        etNickname = findViewById(R.id.etNickname);
        tvDOB = findViewById(R.id.tvDOB);
        etEmail = findViewById(R.id.etEmail);
        spMaritalStatus = findViewById(R.id.spMaritalStatus);
        etAddress = findViewById(R.id.etAddress);
        etPostcode = findViewById(R.id.etPostcode);
        spState = findViewById(R.id.spState);
        spParlimen = findViewById(R.id.spParlimen);
        spDUN = findViewById(R.id.spDUN);
        etHousePhone = findViewById(R.id.etHousePhone);
        etMobilePhone = findViewById(R.id.etMobilePhone);

        spMaritalStatus = findViewById(R.id.spMaritalStatus);
        // Reads the top-level "marital_status" string array of the asset. If that read fails, the
        // spinner starts empty.
        ArrayList<String> maritalStatus = getStringArrayList("marital_status");
        adapterMaritalStatus = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, maritalStatus);
        adapterMaritalStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMaritalStatus.setAdapter(adapterMaritalStatus);

        spState = findViewById(R.id.spState);
        // This local list hides the state field, which is why the parlimen and DUN lookups below
        // use this.state and this.parlimen.
        ArrayList<String> state = getState();
        adapterState = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, state);
        adapterState.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spState.setAdapter(adapterState);
        // Reload the parlimen list whenever another state is picked
        spState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedState = adapterState.getItem(position);
                ArrayList<String> list = getParlimen(selectedState);
                // The adapter is refilled in place rather than replaced, so adapterParlimen keeps
                // pointing at the list the spinner shows. Setting it again makes the parlimen
                // spinner pick an item (the saved parlimen when listed, else the first), which in
                // turn reloads the DUN list.
                adapterParlimen.clear();
                adapterParlimen.addAll(list);
                adapterParlimen.notifyDataSetChanged();
                spParlimen.setAdapter(adapterParlimen);
                // For a name missing from the new list, getPosition returns -1, and Math.max turns
                // that into index 0.
                spParlimen.setSelection(Math.max(0, adapterParlimen.getPosition(parlimen)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spParlimen = findViewById(R.id.spParlimen);
        // Built from the state passed in the intent. Once the state listener fires, it refills
        // this same adapter.
        ArrayList<String> parlimen = getParlimen(this.state);
        adapterParlimen = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, parlimen);
        adapterParlimen.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spParlimen.setAdapter(adapterParlimen);
        // Reload the DUN list whenever another parlimen is picked
        spParlimen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The state is read from the spinner as it stands now, so the DUN list follows the
                // state on screen and not the intent extra.
                String selectedStateName = spState.getSelectedItem().toString();
                String seletedParlimenName = adapterParlimen.getItem(position);
                ArrayList<String> list = getDUN(selectedStateName, seletedParlimenName);
                adapterDUN.clear();
                adapterDUN.addAll(list);
                adapterDUN.notifyDataSetChanged();
                spDUN.setAdapter(adapterDUN);
                // dun is "" until the fetched profile sets it, so on the first load getPosition
                // gives -1 and the first DUN is selected.
                spDUN.setSelection(Math.max(0, adapterDUN.getPosition(dun)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spDUN = findViewById(R.id.spDUN);
        // Another local that hides a field. this.parlimen is still the intent value here.
        ArrayList<String> dun = getDUN(this.state, this.parlimen);
        adapterDUN = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dun);
        adapterDUN.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDUN.setAdapter(adapterDUN);

        // With no network, nothing is fetched and no message is shown. The form keeps the first
        // entries of its lists and empty text fields.
        if (isConnected(getApplicationContext())) {

            System.out.println("Fetching post from cloud");

            // Stays empty because the GET sends no body fields; the user id goes into the URL
            // instead.
            HashMap<String, String> params = new HashMap<String, String>();
            // Stays 0 if AUTH_JSON_USER is missing, cannot be parsed, or has no "id". The request
            // then goes to "users/0".
            int userId = 0;

            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
            String authKey = sharedPreferences.getString("AUTH_KEY", null);
            String authTokenJSONUser = sharedPreferences.getString("AUTH_JSON_USER", null);

            if (authTokenJSONUser != null) {
                try {
                    JSONObject result = new JSONObject(authTokenJSONUser);
                    if (result.has("id")) {
                        userId = result.getInt("id");
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("apikey", apiKey);
            headers.put("authkey", authKey);

            // The activity itself is the context, because the task shows a ProgressDialog on this
            // screen.
            new CloudFetchProfileDetailsTask(this, params, headers, userId).execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the screen and Save posts the form; both return true below. Any other item
        // goes to the superclass.
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menuSave:
                // When offline, Save does nothing and shows no message.
                if (isConnected(getApplicationContext())) {

                    System.out.println("Fetching post from cloud");

                    HashMap<String, String> params = new HashMap<String, String>();
                    // These keys match the ones the fetch task reads, so a loaded profile goes
                    // back under the same names. dob is shown in a TextView and is never sent.
                    params.put("nicename", etNickname.getText().toString());
                    params.put("email", etEmail.getText().toString());
                    params.put("marital_status", spMaritalStatus.getSelectedItem().toString());
                    params.put("house_phone", etHousePhone.getText().toString());
                    params.put("mobile_phone", etMobilePhone.getText().toString());
                    params.put("address", etAddress.getText().toString());
                    params.put("postcode", etPostcode.getText().toString());
                    params.put("state", spState.getSelectedItem().toString());
                    params.put("parlimen", spParlimen.getSelectedItem().toString());
                    // The DUN list can be empty, for example when the parlimen has no DUN entries
                    // in the asset. In that case the "dun" key is left out rather than sent blank.
                    if (spDUN.getSelectedItem() != null) {
                        params.put("dun", spDUN.getSelectedItem().toString());
                    }

                    SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext());
                    String authKey = sharedPreferences.getString("AUTH_KEY", null);

                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("apikey", apiKey);
                    headers.put("authkey", authKey);

                    new CloudUpdateProfileDetailsTask(this, params, headers).execute();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Returns true only when an active network exists and reports itself as connected. A network
     * that is still connecting counts as offline.
     */
    public boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected())
            return true;
        else
            return false;
    }

    /**
     * POSTs the form fields with the apikey and authkey headers, then reports the outcome in a
     * toast. A progress dialog blocks the screen while the call runs.
     */
    private class CloudUpdateProfileDetailsTask extends AsyncTask<Void, Void, Void> {

        /**
         * A field initialiser, so the URL is fixed from serverUrl at the moment the task is
         * constructed.
         */
        private String url = serverUrl + "users/profile";
        private ProgressDialog pDialog;
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudUpdateProfileDetailsTask(Context appContext, HashMap<String, String> p, HashMap<String, String> h) {
            context = appContext;
            params = p;
            headers = h;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            // The dialog cannot be dismissed by the user, so it stays until onPostExecute closes
            // it, or the screen is destroyed.
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(ProfileUpdateBasicActivity.this, this, pDialog);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String jsonStr = null;
            // A null reply leaves jsonMain null, and onPostExecute treats that as "no data".
            jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);
            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    // A body that cannot be parsed also leaves jsonMain null.
                    Log.e("CloudLoginTask", "Couldn't parse data");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {

                // The HTTP status is checked first. A JSON error body with a "code" shows as
                // "code: message"; otherwise only the status is shown, for example "Error: 500".
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {

                    if (jsonMain != null && jsonMain.has("code")) {
                        Toast.makeText(getApplicationContext(), jsonMain.getString("code") + ": " + jsonMain.optString("message"), Toast.LENGTH_SHORT).show();
                    } else if (jsonParser != null) {
                        Toast.makeText(getApplicationContext(), "Error: " + jsonParser.getResponseCode(), Toast.LENGTH_SHORT).show();
                    }

                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    return;
                }

                // A 200 reply whose body is empty or not JSON still counts as a failure.
                if (jsonMain == null) {
                    Toast.makeText(getApplicationContext(), "Error: No data receive..", Toast.LENGTH_SHORT).show();
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    return;
                }

                // Any JSON body with status 200 counts as success; the task does not look inside
                // the body.
                Toast.makeText(getApplicationContext(), "Update profile successful..", Toast.LENGTH_SHORT).show();

                // Dismiss the progress dialog
                if (pDialog.isShowing())
                    pDialog.dismiss();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * GETs the stored user's profile and copies its fields into the spinners and text fields. The
     * dialog is dismissed whether or not the fetch worked.
     */
    private class CloudFetchProfileDetailsTask extends AsyncTask<Void, Void, Void> {

        private String url = serverUrl + "users";
        private ProgressDialog pDialog;
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;
        int userId = 0;

        CloudFetchProfileDetailsTask(Context appContext, HashMap<String, String> p, HashMap<String, String> h, int id) {
            context = appContext;
            params = p;
            headers = h;
            userId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(ProfileUpdateBasicActivity.this, this, pDialog);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String jsonStr = null;
            // The id is appended inside the task. With userId 42, the request goes to serverUrl +
            // "users/42".
            url = url + "/" + userId;
            jsonStr = jsonParser.makeServiceCall(url, "GET", params, headers);
            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    Log.e("CloudDataUpdateTask", "Couldn't parse data");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Announced only when the profile arrived.
            if (jsonMain != null && jsonParser.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Toast.makeText(getApplicationContext(), "Terdapat data baru..", Toast.LENGTH_SHORT).show();
            }

            // Fields missing from the reply, or null in it, keep their current values. The
            // spinners are set before the text fields.
            if (jsonMain != null) {
                try {

                    if (jsonMain.has("marital_status") && jsonMain.getString("marital_status") != null) {
                        int spinnerPosition = adapterMaritalStatus.getPosition(jsonMain.getString("marital_status"));
                        // ArrayAdapter.getPosition matches with equals, so the server value must
                        // equal an asset entry exactly, letter case included. This differs from
                        // the case-insensitive matching in getParlimen and getDUN.
                        spMaritalStatus.setSelection(spinnerPosition);
                    }

                    if (jsonMain.has("state") && jsonMain.getString("state") != null) {
                        int spinnerPosition = adapterState.getPosition(jsonMain.getString("state"));
                        // A new state selection makes the state listener refill the parlimen list
                        // and then select an entry by the parlimen field, which is why that field
                        // is set just below.
                        spState.setSelection(spinnerPosition);
                    }

                    if (jsonMain.has("parlimen") && jsonMain.getString("parlimen") != null) {
                        // The value goes into the field as well as the spinner. When the state
                        // changes above, the listener refill selects this saved parlimen even if
                        // the list used just below still belongs to the previous state.
                        parlimen = jsonMain.getString("parlimen");
                        int spinnerPosition = adapterParlimen.getPosition(jsonMain.getString("parlimen"));
                        spParlimen.setSelection(spinnerPosition);
                    }

                    if (jsonMain.has("dun") && jsonMain.getString("dun") != null) {
                        // Kept for the same reason as parlimen: the parlimen listener selects the
                        // DUN again by this field after each refill.
                        dun = jsonMain.getString("dun");
                        int spinnerPosition = adapterDUN.getPosition(jsonMain.getString("dun"));
                        spDUN.setSelection(spinnerPosition);
                    }

                    // The text fields use isNull, which is true for a key that is missing or holds
                    // JSON null. The spinner blocks above test with has instead.
                    if (!jsonMain.isNull("nicename")) {
                        etNickname.setText(jsonMain.getString("nicename"));
                    }

                    if (!jsonMain.isNull("email")) {
                        etEmail.setText(jsonMain.getString("email"));
                    }

                    if (!jsonMain.isNull("dob")) {
                        // dob is only displayed and is not sent back by the save request.
                        tvDOB.setText(jsonMain.getString("dob"));
                    }

                    if (!jsonMain.isNull("address")) {
                        etAddress.setText(jsonMain.getString("address"));
                    }

                    if (!jsonMain.isNull("postcode")) {
                        etPostcode.setText(jsonMain.getString("postcode"));
                    }

                    if (!jsonMain.isNull("house_phone")) {
                        etHousePhone.setText(jsonMain.getString("house_phone"));
                    }

                    if (!jsonMain.isNull("mobile_phone")) {
                        etMobilePhone.setText(jsonMain.getString("mobile_phone"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }

    /**
     * Reads the whole references.json asset into a buffer sized by available() and decodes it as
     * UTF-8. It returns null on an IOException. Every list lookup calls it, so each spinner refill
     * reads and parses the file again.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getApplicationContext().getAssets().open("references.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Returns the "name" of each entry in the asset's "state" array, in file order. A
     * JSONException ends the loop and returns the names gathered so far.
     */
    private ArrayList<String> getState() {
        ArrayList<String> data = new ArrayList<String>();
        try {
            JSONObject jsonRoot = new JSONObject(loadJSONFromAsset());
            JSONArray jsonArrayState = jsonRoot.getJSONArray("state");
            System.out.println("jsonArrayState: " + jsonArrayState.length());
            for (int i = 0; i < jsonArrayState.length(); i++) {
                JSONObject stateRow = jsonArrayState.getJSONObject(i);
                String code = stateRow.getString("name");
                data.add(code);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Collects the "description" of every parlimen under each state whose name equals stateName
     * ignoring case. A stateName that differs only in letter case still matches.
     */
    private ArrayList<String> getParlimen(String stateName) {
        ArrayList<String> data = new ArrayList<String>();
        try {
            JSONObject jsonRoot = new JSONObject(loadJSONFromAsset());
            JSONArray jsonArrayState = jsonRoot.getJSONArray("state");
            for (int i = 0; i < jsonArrayState.length(); i++) {
                JSONObject stateRow = jsonArrayState.getJSONObject(i);
                String stateNameTmp = stateRow.getString("name");
                // Matching does not stop at the first state found, so two entries with the same
                // name would have their lists joined.
                if (stateName.equalsIgnoreCase(stateNameTmp)) {
                    JSONArray parlimenRoot = stateRow.getJSONArray("parlimen");
                    for (int j = 0; j < parlimenRoot.length(); j++) {
                        JSONObject parlimenRow = parlimenRoot.getJSONObject(j);
                        String pN = parlimenRow.getString("description");
                        data.add(pN);
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Same walk as getParlimen, one level deeper. It returns the DUN descriptions under parlimen
     * entries whose description equals parlimenName ignoring case, within states that match
     * stateName.
     */
    private ArrayList<String> getDUN(String stateName, String parlimenName) {
        ArrayList<String> data = new ArrayList<String>();
        try {
            JSONObject jsonRoot = new JSONObject(loadJSONFromAsset());
            JSONArray jsonArrayState = jsonRoot.getJSONArray("state");
            for (int i = 0; i < jsonArrayState.length(); i++) {
                JSONObject stateRow = jsonArrayState.getJSONObject(i);
                String stateNameTmp = stateRow.getString("name");
                if (stateName.equalsIgnoreCase(stateNameTmp)) {
                    JSONArray parlimenRoot = stateRow.getJSONArray("parlimen");
                    for (int j = 0; j < parlimenRoot.length(); j++) {
                        JSONObject parlimenRow = parlimenRoot.getJSONObject(j);
                        String pN = parlimenRow.getString("description");
                        // Both names are compared ignoring case, while the spinners reselect with
                        // exact matches. A saved value that differs only in case will find its
                        // list but not its entry.
                        if (parlimenName.equalsIgnoreCase(pN)) {
                            JSONArray dunRoot = parlimenRow.getJSONArray("dun");
                            for (int k = 0; k < dunRoot.length(); k++) {
                                JSONObject dunRow = dunRoot.getJSONObject(k);
                                String dN = dunRow.getString("description");
                                data.add(dN);
                            }
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Reads a top-level array of plain strings under key, such as "marital_status", with no nested
     * objects.
     */
    private ArrayList<String> getStringArrayList(String key) {
        ArrayList<String> data = new ArrayList<String>();
        try {
            JSONObject jsonRoot = new JSONObject(loadJSONFromAsset());
            JSONArray jsonRootArray = jsonRoot.getJSONArray(key);
            for (int i = 0; i < jsonRootArray.length(); i++) {
                String rowData = jsonRootArray.getString(i);
                data.add(rowData);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // If parsing fails partway, the entries read before the failure are returned, so the list
        // can be partial rather than empty.
        return data;
    }
}
