/*
 * Shows a login dialog that sends the typed username and password to the server and, on success,
 * stores the session and opens the main screen. newInstance puts the server URL and API key into
 * the fragment arguments, and onCreate reads them back into fields. onCreateView sizes the dialog
 * window and wires the button. The button checks connectivity, builds the form and header maps,
 * and starts CloudLoginTask. The task posts in the background, keeps the parsed body in jsonMain,
 * and reads the HTTP status from the shared jsonParser on the UI thread, so both are valid only
 * after doInBackground finishes.
 */
package my.gov.zalnelor.myALUMNI.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.net.HttpURLConnection;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.MainActivity;
import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login dialog: posts the typed username and password to serverUrl + "users/login" with the API
 * key header. An error is shown in errorMessage; a successful login opens the main screen.
 */
public class LoginDialogFragment extends DialogFragment {

    Button btnLogin;
    EditText edtUsername, edtPassword;
    TextView errorMessage;
    protected SQLiteDatabase db;

    /**
     * Used as a plain string prefix, so a base ending in "/" yields base + "users/login"; without
     * the slash the path segment is glued onto the last part of the base.
     */
    private String serverUrl = "";
    private String apiKey = "";

    JSONParser jsonParser = new JSONParser();

    /**
     * The values travel in the arguments Bundle rather than the constructor, because the framework
     * keeps arguments when it recreates the fragment and calls the no-argument constructor.
     */
    public static LoginDialogFragment newInstance(String serverUrl,String apiKey) {
        LoginDialogFragment frag = new LoginDialogFragment();
        Bundle args = new Bundle();
        args.putString("serverUrl", serverUrl);
        args.putString("apiKey", apiKey);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields become ""; with arguments but a missing key,
        // Bundle.getString returns null instead.
        serverUrl = getArguments() != null ? getArguments().getString("serverUrl") : "";
        apiKey = getArguments() != null ? getArguments().getString("apiKey") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_login, container, false);

        getDialog().setTitle("Login");

        edtUsername = (EditText) view.findViewById(R.id.edtUsername);
        edtPassword = (EditText) view.findViewById(R.id.edtPassword);
        errorMessage = (TextView) view.findViewById(R.id.errorMessage);

        // Sizes the dialog from the screen size: on a 1080 x 1920 pixel display the window becomes
        // 864 x 960, and intValue drops any fraction.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        Double widthAdapter = (double) width * 0.80d;
        Double heightAdapter = (double) height * 0.50;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(widthAdapter.intValue(), heightAdapter.intValue());
        getDialog().getWindow().setGravity(Gravity.CENTER);

        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, no task is created and only the error text changes.
                if (!isConnected(v.getContext())) {
                    errorMessage.setText("Not connected");
                    return;
                }
                String username = edtUsername.getText().toString();
                String password = edtPassword.getText().toString();

                // Field values are sent exactly as typed, including empty strings; no checking
                // happens before the request.
                HashMap<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);

                HashMap<String, String> headers = new HashMap<>();
                headers.put("apikey", apiKey);

                // Each click creates a new task instance, because an AsyncTask can be executed
                // only once.
                new CloudLoginTask(v.getContext(), params, headers).execute();
            }
        });

        return view;
    }

    /**
     * Returns true only when an active network exists and reports connected; a null active network
     * counts as offline.
     */
    public boolean isConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()){
            return true;
        }
        else {
            return false;
        }
    }

    private class CloudLoginTask extends AsyncTask<Void, Void, Void> {
        //progress bar
        private ProgressDialog pDialog;
        /**
         * Evaluated when the task is constructed, so it uses serverUrl as onCreate set it.
         */
        private String url = serverUrl + "users/login";
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap<String, String> headers = null;

        CloudLoginTask(Context context, HashMap<String, String> params, HashMap<String, String> headers) {
            this.context = context;
            this.params = params;
            this.headers = headers;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            // Non-cancelable, so it stays up until onPostExecute dismisses it, or the dialog is
            // destroyed.
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(LoginDialogFragment.this, this, pDialog);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Making a request to url and getting response
            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);

            // jsonMain stays null when there is no response text or it is not a JSON object;
            // onPostExecute tells these apart from success by checking it.
            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (final JSONException e) {
                    Log.e("CloudResetPasswordTask", "Couldn't parse data");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // check if got any error.
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if ((jsonMain != null) && (jsonMain.has("code"))) {
                        errorMessage.setText(jsonMain.getString("code") + ": " + jsonMain.optString("message"));
                    } else if (jsonParser != null) {
                        errorMessage.setText("Error: " + jsonParser.getResponseCode());
                    }
                    // Each early return dismisses the progress dialog itself, because the dismiss
                    // further down is never reached on these paths.
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    return;
                }

                // Reached on status 200 when the body was absent or could not be parsed.
                if ((jsonMain == null)) {
                    errorMessage.setText("Error: No data receive..");
                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    return;
                }

                // Reached only with status 200 and a parsed JSON body: the session key and the
                // signed-in user are stored, and the main screen replaces the login screen.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
                // If authkey or user is missing, getString or getJSONObject throws JSONException
                // before apply. Nothing is stored, and the dismiss and navigation below are
                // skipped.
                editor.putString("AUTH_KEY", jsonMain.getString("authkey"));
                // The user object is kept as its JSON text, because SharedPreferences holds
                // strings rather than JSON objects.
                editor.putString("AUTH_JSON_USER", jsonMain.getJSONObject("user").toString());
                // apply updates the in-memory preferences at once and writes to disk later, so
                // screens started next can already read the new key.
                editor.apply();

                if (pDialog.isShowing())
                    pDialog.dismiss();

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("server_url", serverUrl);
                intent.putExtra("api_key", apiKey);
                startActivity(intent);
                // Finishing the hosting activity removes it from the back stack, so Back from the
                // main screen does not return here.
                getActivity().finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
