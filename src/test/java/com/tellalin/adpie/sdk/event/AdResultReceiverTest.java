/*
 * Robolectric tests for AdResultReceiver. Each send builds a Bundle with an identifier and an
 * action string, passes it with a result code, drains the main looper and checks which listener
 * methods a recording proxy saw. The receiver is built with identifier 7, and the tests expect
 * only code 100 with that identifier and a known interstitial action to reach the listener. A
 * further test checks that debug logging follows the shared AdPieSDK configuration flag.
 */
package com.tellalin.adpie.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tellalin.adpie.sdk.AdPieSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdResultReceiverTest {

    private static final String PREFIX = "com.tellalin.adpie.action.interstitial.";

    private final List<String> calls = new ArrayList<>();
    /**
     * A dynamic proxy stands in for the listener and records each invoked method's name, so
     * assertions compare the exact call sequence.
     */
    private final AdEventListener listener = (AdEventListener) Proxy.newProxyInstance(
            AdEventListener.class.getClassLoader(), new Class<?>[]{AdEventListener.class},
            (proxy, method, args) -> {
                calls.add(method.getName());
                return null;
            });
    private final AdResultReceiver receiver =
            new AdResultReceiver(new Handler(Looper.getMainLooper()), listener, 7L);

    @After
    public void logOff() {
        // The flag lives on a process-wide singleton, so it is reset after each test and later
        // tests start with logging off.
        AdPieSDK.getInstance().getConfiguration().setAdpieSdkLog(false);
    }

    /**
     * Idling the main looper after send runs whatever the receiver posted to its handler, so calls
     * is complete before any assertion.
     */
    private void send(AdResultReceiver target, int code, long identifier, String action) {
        Bundle bundle = new Bundle();
        bundle.putLong("broadcast_identifier", identifier);
        bundle.putString("action", action);
        target.send(code, bundle);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachActionReachesItsOwnMethod() {
        String[][] expected = {
                {"dismiss", "notifyAdDismissed"},
                {"show", "notifyAdShown"},
                {"click", "notifyAdClicked"},
                {"video_error", "notifyVideoAdError"},
                {"video_paused", "notifyVideoAdPaused"},
                {"video_started", "notifyVideoAdStarted"},
                {"video_stopped", "notifyVideoAdStopped"},
                {"video_completed", "notifyVideoAdCompleted"},
                {"video_skipped", "notifyVideoAdSkipped"},
        };
        for (String[] pair : expected) {
            calls.clear();
            // The list is cleared each round, so a pass means exactly one call, to the mapped
            // method and no other.
            send(receiver, 100, 7L, PREFIX + pair[0]);
            assertEquals(pair[0], Collections.singletonList(pair[1]), calls);
        }
    }

    @Test
    public void otherCodeIdentifierOrActionReachesNothing() {
        // Each send changes one thing from a delivering call: code 101, identifier 8, an unknown
        // action, and a receiver built without a listener or identifier.
        send(receiver, 101, 7L, PREFIX + "show");
        send(receiver, 100, 8L, PREFIX + "show");
        send(receiver, 100, 7L, PREFIX + "unknown");
        send(new AdResultReceiver(new Handler(Looper.getMainLooper())), 100, 0L, PREFIX + "show");
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void debugLogFollowsConfigurationFlag() {
        send(receiver, 100, 7L, PREFIX + "show");
        // With the flag at its default of off, nothing is written under the receiver's tag.
        assertTrue(ShadowLog.getLogsForTag(AdResultReceiver.TAG).isEmpty());

        AdPieSDK.getInstance().getConfiguration().setAdpieSdkLog(true);
        send(receiver, 100, 7L, PREFIX + "show");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(AdResultReceiver.TAG);
        // After the flag is turned on, three entries exist for the tag; only the last is checked,
        // as the debug line naming the action.
        assertEquals(3, logs.size());
        assertEquals(Log.DEBUG, logs.get(2).type);
        assertEquals("onReceiveResult - action : " + PREFIX + "show", logs.get(2).msg);
        // Logging does not change delivery: both sends, with the flag off and then on, reached
        // notifyAdShown.
        assertEquals(Arrays.asList("notifyAdShown", "notifyAdShown"), calls);
    }
}
