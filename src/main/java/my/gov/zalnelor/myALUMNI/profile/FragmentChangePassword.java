/*
 * Changes the user's password from a dialog fragment. newInstance puts the server base URL and API
 * key in the arguments, onCreate reads them back, and onCreateView wires the Cancel and Change
 * Password buttons. A click checks connectivity and the three password fields, then builds the
 * form parameters and the apikey and authkey headers and starts CloudChangePasswordTask. That task
 * shows a wait dialog, posts to users/changepassword in the background and writes the outcome into
 * the errorMessage text view. The task reads its response code from the shared jsonParser field
 * after the call, so both steps depend on that one parser instance.
 */
package my.gov.zalnelor.myALUMNI.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.net.HttpURLConnection;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.util.JSONParser;
import my.gov.zalnelor.myALUMNI.util.TaskLifecycle;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentChangePassword extends DialogFragment {
    protected SQLiteDatabase db;
    EditText edtPassword;
    EditText edtNewPassword;
    EditText edtNewPassword2;
    Button btnChangePassword;
    Button btnCancel;
    TextView errorMessage;

    /**
     * Base address and API key are filled from the fragment arguments in onCreate and stay empty
     * strings when the fragment has no arguments at all.
     */
    private String serverUrl = "";
    private String apiKey = "";
    private String authKey = "";

    /**
     * One parser instance serves every task this fragment starts: doInBackground makes the call on
     * it and onPostExecute later asks it for the response code, so that code belongs to the latest
     * call made through this field.
     */
    JSONParser jsonParser = new JSONParser();

    /**
     * Values travel in the arguments Bundle rather than constructor parameters, so they are still
     * there when the framework recreates the fragment through its no-argument constructor.
     */
    static FragmentChangePassword newInstance(String server_url, String api_key) {
        FragmentChangePassword f = new FragmentChangePassword();
        Bundle args = new Bundle();
        args.putString("serverUrl", server_url);
        args.putString("apiKey", api_key);
        f.setArguments(args);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        serverUrl = (getArguments() != null ? getArguments().getString("serverUrl") : "");
        apiKey = (getArguments() != null ? getArguments().getString("apiKey") : "");

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);

        // The title is changed only when the host is an AppCompatActivity, the type that offers
        // getSupportActionBar.
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Change Password");
        }

        //initialize controls
        edtPassword = (EditText) rootView.findViewById(R.id.edtPassword);
        edtNewPassword = (EditText) rootView.findViewById(R.id.edtNewPassword);
        edtNewPassword2 = (EditText) rootView.findViewById(R.id.edtNewPassword2);
        errorMessage = (TextView) rootView.findViewById(R.id.errorMessage);

        btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling closes the dialog without any request being sent.
                getDialog().cancel();
            }
        });

        btnChangePassword = (Button) rootView.findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!isConnected(v.getContext())){
                    errorMessage.setText("Not connected");
                    return;
                }

                //Validate user input
                if(edtNewPassword.getText().length() < 8) {
                    errorMessage.setText(getResources().getString(R.string.password_lessthan_8chars));
                    return;
                }
                if(edtPassword.getText().toString().equals(edtNewPassword.getText().toString())) {
                    errorMessage.setText(getResources().getString(R.string.password_same_oldpassword));
                    return;
                }
                if(!edtNewPassword.getText().toString().equals(edtNewPassword2.getText().toString())){
                    errorMessage.setText(getResources().getString(R.string.password_not_match));
                    return;
                }

                //change password
                HashMap <String, String> params = new HashMap<>();
                params.put("old_password", edtPassword.getText().toString());
                params.put("new_password", edtNewPassword.getText().toString());

                // The auth key is read from default shared preferences on every click and is null
                // when no AUTH_KEY is stored; it is sent as the authkey header beside the apikey
                // from the arguments.
                Context context = getActivity().getApplicationContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String authKey = prefs.getString("AUTH_KEY", null);

                HashMap <String, String> headers = new HashMap<>();
                headers.put("apikey", apiKey);
                headers.put("authkey", authKey);

                // A new task is built per click because an AsyncTask instance can be executed only
                // once.
                new CloudChangePasswordTask(v.getContext(), params, headers).execute();

            }
        });

        return rootView;
    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null) or when the
     * active one is not connected yet.
     */
    public boolean isConnected(Context ctx) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    private class CloudChangePasswordTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        /**
         * The URL is built when the task is constructed, after onCreate has set serverUrl; the
         * path is appended with no separator, so serverUrl needs a trailing slash to keep the path
         * separate.
         */
        private String url = serverUrl + "users/changepassword";
        private JSONObject jsonMain = null;
        private Context context = null;
        HashMap<String, String> params = null;
        HashMap <String, String> headers = null;
        //constructor
        CloudChangePasswordTask(Context ctx, HashMap<String, String> prms, HashMap <String, String> hdrs) {
            context = ctx;
            params = prms;
            headers = hdrs;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            // The user cannot dismiss the wait dialog, so it stays up until onPostExecute
            // dismisses it; the dialog, this task and the fragment are also handed to
            // TaskLifecycle.cancelOnDestroy.
            pDialog.setCancelable(false);
            pDialog.show();
            TaskLifecycle.cancelOnDestroy(FragmentChangePassword.this, this, pDialog);

        }
        @Override
        protected Void doInBackground(Void... arg0) {

            // Runs off the main thread. A null reply leaves jsonMain null, and a body that is not
            // a JSON object is logged and also leaves it null, which onPostExecute then reports.
            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);
            if(jsonStr != null){
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    Log.e("CloudLoginTask", "Couldn't parse data");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                //Check server response code
                if(jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if(jsonMain != null && jsonMain.has("code")) {
                        errorMessage.setText(jsonMain.getString("code") + ": " + jsonMain.optString("message"));
                    }else if (jsonParser != null) {
                        errorMessage.setText("Error: " + jsonParser.getResponseCode());
                    }

                    if (pDialog.isShowing())
                        pDialog.dismiss();
                    return;
                }

                //no data received
                if(jsonMain == null) {
                    errorMessage.setText("Error: No data receive..");
                    if (pDialog.isShowing())
                        pDialog.dismiss();

                    return;
                }

                //change password successful
                errorMessage.setText("Change password successful..");

                if (pDialog.isShowing())
                    pDialog.dismiss();

            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }
}
