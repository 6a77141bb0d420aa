package my.gov.zalnelor.myALUMNI.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes the app's REST calls. GET sends the params as a query string, POST and PUT as a form body.
 * The body is returned whatever the status, so callers can read the server's error message.
 */
public class JSONParser {

    private int responseCode = 0;

    /**
     * Returns the response body, or null when the call fails; getResponseCode() then tells the
     * status of this call (0 when no answer came).
     */
    public String makeServiceCall(String url, String method, HashMap<String, String> params, HashMap<String, String> headers) {
        responseCode = 0;
        HttpURLConnection conn = null;
        try {
            String query = encode(params);
            boolean hasBody = !"GET".equalsIgnoreCase(method);
            if (!hasBody && query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // A header without a value (e.g. no auth key yet) is left out.
                    if (header.getValue() != null) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            if (hasBody) {
                byte[] body = query.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(body);
                os.close();
            }
            responseCode = conn.getResponseCode();
            InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return in == null ? null : read(in);
        } catch (IOException e) {
            Log.e("JSONParser", "Call failed: " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    private static String encode(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
                if (param.getValue() != null) {
                    sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
