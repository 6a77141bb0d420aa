package my.gov.zalnelor.myALUMNI.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.R;
import my.gov.zalnelor.myALUMNI.util.JSONParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's picture and replaces it with one chosen from the device: the chosen image goes
 * Base64-encoded to users/picture, and the picture_url answered is saved into AUTH_JSON_USER, which
 * ProfileFragment reloads when it resumes.
 */
public class ProfileUpdatePictureActivity extends AppCompatActivity {

    private static final int PICK_IMAGE = 1;

    private String serverUrl = "";
    private String apiKey = "";
    JSONParser jsonParser = new JSONParser();
    ImageView ivProfilePicture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update_picture);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.profile_picture);

        Intent intent = getIntent();
        serverUrl = intent.getStringExtra("server_url");
        apiKey = intent.getStringExtra("api_key");

        ivProfilePicture = findViewById(R.id.ivProfilePicture);
        String strUser = intent.getStringExtra("json_user");
        if (strUser != null) {
            try {
                JSONObject jsonUser = new JSONObject(strUser);
                if (jsonUser.has("picture_url"))
                    Picasso.get().load(jsonUser.getString("picture_url")).fit().into(ivProfilePicture);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        findViewById(R.id.btnChoose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("apikey", apiKey);
            headers.put("authkey", prefs.getString("AUTH_KEY", null));

            new CloudUpdatePictureTask(this, data.getData(), headers).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class CloudUpdatePictureTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        private String url = serverUrl + "users/picture";
        private JSONObject jsonMain = null;
        private Context context = null;
        private Uri picture = null;
        HashMap<String, String> headers = null;

        CloudUpdatePictureTask(Context context, Uri picture, HashMap<String, String> headers) {
            this.context = context;
            this.picture = picture;
            this.headers = headers;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HashMap<String, String> params = new HashMap<String, String>();
            try {
                InputStream in = getContentResolver().openInputStream(picture);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                params.put("picture", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            } catch (IOException e) {
                Log.e("CloudUpdatePictureTask", "Couldn't read picture", e);
                return null;
            }

            String jsonStr = jsonParser.makeServiceCall(url, "POST", params, headers);
            if (jsonStr != null) {
                try {
                    jsonMain = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    Log.e("CloudUpdatePictureTask", "Couldn't parse data");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing())
                pDialog.dismiss();

            try {
                if (jsonParser.getResponseCode() != HttpURLConnection.HTTP_OK || jsonMain == null) {
                    if (jsonMain != null && jsonMain.has("code")) {
                        Toast.makeText(getApplicationContext(), jsonMain.getString("code") + ": " + jsonMain.getString("message"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Error: " + jsonParser.getResponseCode(), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                String pictureUrl = jsonMain.getString("picture_url");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                JSONObject jsonUser = new JSONObject(prefs.getString("AUTH_JSON_USER", "{}"));
                jsonUser.put("picture_url", pictureUrl);
                prefs.edit().putString("AUTH_JSON_USER", jsonUser.toString()).apply();

                Picasso.get().load(pictureUrl).fit().into(ivProfilePicture);
                Toast.makeText(getApplicationContext(), "Update picture successful..", Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
