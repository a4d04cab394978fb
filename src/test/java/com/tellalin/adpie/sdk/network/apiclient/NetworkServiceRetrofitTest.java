/*
 * Tests NetworkServiceRetrofit against a local MockWebServer. Each call hands its outcome to a
 * main-looper Handler as a Message, recorded as "what:obj". result() polls until that message
 * arrives and expects exactly one. Successes deliver the HTTP status and the body text. The
 * failure test expects -1 with a null obj for an empty URL, a 204, a 500 and a stopped server.
 */
package com.tellalin.adpie.sdk.network.apiclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceRetrofitTest {

    private final MockWebServer server = new MockWebServer();
    private final NetworkServiceRetrofit service = new NetworkServiceRetrofit();
    private final List<String> results = new ArrayList<>();
    /**
     * Runs on the main looper, so messages posted from the callback thread arrive only when the
     * test idles that looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            results.add(msg.what + ":" + msg.obj);
        }
    };

    @After
    public void shutdown() throws Exception {
        server.shutdown();
    }

    /** Waits for the one result that the callback thread hands to the main looper. */
    private String result() throws InterruptedException {
        // Up to 1000 rounds of 10 ms give the background callback about ten seconds to post.
        // Idling the shadowed main looper then delivers the message to handleMessage.
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        return results.remove(0);
    }

    @Test
    public void getDeliversBodyText() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ad\":1}"));

        service.get(server.url("/ads?slot=3").toString(), handler);

        assertEquals("200:{\"ad\":1}", result());
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/ads?slot=3", request.getPath());
    }

    @Test
    public void postSendsParamsAsFormBody() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));

        // The params string is sent as given: the test expects the form content type and the
        // percent escapes unchanged in the body.
        service.post(server.url("/imp").toString(), "a=1&b=%EA%B0%80", handler);

        assertEquals("200:ok", result());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("a=1&b=%EA%B0%80", request.getBody().readUtf8());
        assertEquals("application/x-www-form-urlencoded; charset=utf-8", request.getHeader("Content-Type"));
    }

    @Test
    public void failuresDeliverMinusOne() throws Exception {
        service.get("", handler);
        assertEquals("-1:null", result());

        // The test expects a 204, which carries no body, to be reported as a failure as well.
        server.enqueue(new MockResponse().setResponseCode(204));
        service.get(server.url("/ads").toString(), handler);
        assertEquals("-1:null", result());

        server.enqueue(new MockResponse().setResponseCode(500).setBody("err"));
        service.post(server.url("/imp").toString(), "a=1", handler);
        assertEquals("-1:null", result());

        String closed = server.url("/ads").toString();
        // Stopping the server before the call makes the connection fail, which exercises the
        // transport-error path rather than an HTTP status.
        server.shutdown();
        service.get(closed, handler);
        assertEquals("-1:null", result());
    }
}
