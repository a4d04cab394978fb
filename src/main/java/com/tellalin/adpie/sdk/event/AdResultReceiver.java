/*
 * Turns results delivered to this ResultReceiver into calls on an AdEventListener, running on the
 * given Handler's thread when a Handler is supplied. A result is passed on only when three checks
 * pass in order: the result code is 100, a listener is set, and the bundle's broadcast identifier
 * equals the one given at construction. The bundle's "action" string then picks exactly one
 * listener method. Results that fail any check are dropped, after the code is logged when SDK
 * logging is on.
 */
package com.tellalin.adpie.sdk.event;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.tellalin.adpie.sdk.AdPieSDK;
import com.tellalin.adpie.sdk.util.AdPieLog;

/**
 * 개별 광고 컨트롤러 단위의 결과 수신 리시버
 */
public class AdResultReceiver extends ResultReceiver {

    public static final String TAG = "AdResultReceiver";

    private AdEventListener mAdEventListener;
    /**
     * Identifier this receiver answers to; results carrying any other identifier are ignored.
     */
    private long mBroadcastIdentifier;

    /**
     * @param handler The handler on which the callback should execute.
     */
    public AdResultReceiver(Handler handler) {
        // Leaves the listener null, so every result from a receiver built this way stops at the
        // null-listener check.
        super(handler);
    }

    /**
     * 생성자
     *
     * @param handler
     * @param mAdEventListener
     * @param mBroadcastIdentifier
     */
    public AdResultReceiver(Handler handler,
                            AdEventListener mAdEventListener,
                            long mBroadcastIdentifier) {
        super(handler);
        this.mAdEventListener = mAdEventListener;
        this.mBroadcastIdentifier = mBroadcastIdentifier;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);

        if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
            AdPieLog.d(TAG, "onReceiveResult - resultCode : " + resultCode);
        }

        if (resultCode != 100) {
            return;
        }

        if (mAdEventListener == null) {
            return;
        }

        // A bundle without the key yields -1, so it matches only a receiver built with -1; for
        // example, a receiver built with 42 accepts 42 and drops 41.
        long broadcastIdentifier = resultData.getLong("broadcast_identifier", -1L);
        if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
            AdPieLog.d(TAG, "onReceiveResult - broadcastIdentifier : " + mBroadcastIdentifier + ", receivedIdentifier : " + broadcastIdentifier);
        }
        if (mBroadcastIdentifier != broadcastIdentifier) {
            return;
        }

        // A missing action becomes the empty string, which matches no case below, so nothing is
        // notified.
        String action = resultData.getString("action", "");
        if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
            AdPieLog.d(TAG, "onReceiveResult - action : " + action);
        }
        // Unknown action strings fall through the switch without any effect.
        switch (action) {
            case "com.tellalin.adpie.action.interstitial.dismiss":
                mAdEventListener.notifyAdDismissed();
                break;
            case "com.tellalin.adpie.action.interstitial.show":
                mAdEventListener.notifyAdShown();
                break;
            case "com.tellalin.adpie.action.interstitial.click":
                mAdEventListener.notifyAdClicked();
                break;
            case "com.tellalin.adpie.action.interstitial.video_error":
                mAdEventListener.notifyVideoAdError();
                break;
            case "com.tellalin.adpie.action.interstitial.video_paused":
                mAdEventListener.notifyVideoAdPaused();
                break;
            case "com.tellalin.adpie.action.interstitial.video_started":
                mAdEventListener.notifyVideoAdStarted();
                break;
            case "com.tellalin.adpie.action.interstitial.video_stopped":
                mAdEventListener.notifyVideoAdStopped();
                break;
            case "com.tellalin.adpie.action.interstitial.video_completed":
                mAdEventListener.notifyVideoAdCompleted();
                break;
            case "com.tellalin.adpie.action.interstitial.video_skipped":
                mAdEventListener.notifyVideoAdSkipped();
                break;
        }
    }
}
