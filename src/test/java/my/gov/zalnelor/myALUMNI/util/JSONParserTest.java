/*
 * Tests JSONParser.makeServiceCall against the server that AppTestBase provides, reading each
 * call's status afterwards through getResponseCode on the same parser. One test signs in with a
 * POST and reuses the returned authkey for a GET. The other checks that an error status still
 * returns its body, and that a call after the server stops returns null.
 */
package my.gov.zalnelor.myALUMNI.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;

import my.gov.zalnelor.myALUMNI.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JSONParserTest extends AppTestBase {

    /**
     * Shared by the calls within a test, because getResponseCode reports on this parser's latest
     * call.
     */
    private final JSONParser parser = new JSONParser();

    /**
     * A null authKey goes in as a null map value, which HashMap accepts.
     */
    private HashMap<String, String> headers(String apiKey, String authKey) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("apikey", apiKey);
        headers.put("authkey", authKey);
        return headers;
    }

    @Test
    public void getSendsParamsInTheQueryAndPostInTheBody() throws Exception {
        HashMap<String, String> login = new HashMap<>();
        login.put("username", "siti");
        login.put("password", "siti12345");
        JSONObject session = new JSONObject(parser.makeServiceCall(server.baseUrl() + "users/login", "POST", login, headers("YOUR_API_KEY", null)));
        assertEquals(200, parser.getResponseCode());

        HashMap<String, String> query = new HashMap<>();
        query.put("feed_id", "4");
        JSONArray comments = new JSONArray(parser.makeServiceCall(server.baseUrl() + "activities/comments", "GET", query,
                headers("YOUR_API_KEY", session.getString("authkey"))));
        assertEquals(1, comments.length());
        assertEquals("Cantiknya gambar ni!", comments.getJSONObject(0).getString("content"));
    }

    @Test
    public void anErrorGivesItsStatusAndBodyAndAFailedCallNull() throws Exception {
        String body = parser.makeServiceCall(server.baseUrl() + "posts/feeds", "GET", new HashMap<>(), headers("WRONG_KEY", null));
        assertEquals(401, parser.getResponseCode());
        assertEquals("Invalid API Key", new JSONObject(body).getString("message"));

        // After this, the same request is expected to return null and code 0, not the 401 from the
        // call before.
        server.stop();
        assertNull(parser.makeServiceCall(server.baseUrl() + "posts/feeds", "GET", new HashMap<>(), headers("YOUR_API_KEY", null)));
        assertEquals(0, parser.getResponseCode());
    }
}
