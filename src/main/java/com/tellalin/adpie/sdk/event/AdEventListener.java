/*
 * Callback interface with one no-argument method per ad or video event. The receiver tests expect
 * each interstitial action name to reach exactly one of these methods.
 */
package com.tellalin.adpie.sdk.event;

/**
 * 광고 이벤트 리스너: AdResultReceiver가 받은 action별로 호출
 */
public interface AdEventListener {

    void notifyAdShown();

    void notifyAdDismissed();

    void notifyAdClicked();

    void notifyVideoAdStarted();

    void notifyVideoAdPaused();

    void notifyVideoAdStopped();

    void notifyVideoAdCompleted();

    void notifyVideoAdSkipped();

    void notifyVideoAdError();
}
