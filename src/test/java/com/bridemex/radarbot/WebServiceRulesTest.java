/*
 * Drives two request paths into failure and checks what their listeners receive.
 * HttpRequestTask.post is sent to a missing page and to a closed port, and
 * RadarWebService.confirmAlert is sent an alert id that the service rejects. Each test waits with
 * AppTest's waitFor, because the listener runs after the request call has already returned.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bridemex.http.HttpRequestTask;
import com.bridemex.http.HttpResponse;
import com.bridemex.radarbot.alert.RadarDatabase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

/**
 * What a request's listener gets when it fails: HttpRequestTask's results for a server that is
 * down or answers an error status, and RadarWebService's for a service error code.
 */
public class WebServiceRulesTest extends AppTest {

    /** The body and response an HttpRequestTask POST hands its listener. */
    private static Object[] post(String url) throws InterruptedException {
        // Slot 0 holds the body, slot 1 the HttpResponse and slot 2 a done flag. A failed request
        // leaves the body null, so only the flag, which is set last, can tell waitFor that the
        // listener has run.
        Object[] result = new Object[3];
        HashMap<String, String> params = new HashMap<>();
        params.put("pais", "de");
        HttpRequestTask.post(url, params, (task, body, response) -> {
            result[0] = body;
            result[1] = response;
            result[2] = Boolean.TRUE;
        });
        waitFor("the request finished", () -> result[2] != null);
        return result;
    }

    @Test
    public void failedRequestsGiveNoBodyAndTheirCode() throws Exception {
        // An error status: the code and the status text, and no body is read.
        Object[] notFound = post("http://api.radar-host.example/ws/missing.txt");
        assertNull(notFound[0]);
        assertEquals(404, ((HttpResponse) notFound[1]).code);
        assertEquals("Not Found", ((HttpResponse) notFound[1]).message);

        // No server listening: code -1 with the exception's message.
        Object[] down = post("http://127.0.0.1:9/ws/ws_get_alerts.php");
        assertNull(down[0]);
        assertEquals(-1, ((HttpResponse) down[1]).code);
        assertTrue(((HttpResponse) down[1]).message.contains("refused"));
    }

    @Test
    public void serviceErrorCodeReachesTheListenerWithItsMessage() throws Exception {
        RadarDatabase.setCountry("de");
        Object[] result = new Object[2];
        RadarWebService.confirmAlert(99, true, (json, error) -> {
            result[0] = json;
            result[1] = error;
        });
        // The wait is on the error slot, so an answer that carries no error would never end it.
        waitFor("the answer", () -> result[1] != null);
        // The service's own error code, 3, arrives both in the JSON and as the HttpResponse code,
        // in place of an HTTP status.
        assertEquals(3, ((JSONObject) result[0]).getInt("code"));
        assertEquals(3, ((HttpResponse) result[1]).code);
        assertEquals("Unknown alert 99", ((HttpResponse) result[1]).message);
    }
}
