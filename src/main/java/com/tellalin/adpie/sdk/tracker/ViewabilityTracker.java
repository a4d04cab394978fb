package com.tellalin.adpie.sdk.tracker;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.tellalin.adpie.sdk.util.AdPieLog;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AdPie SDK의 impression 카운팅 규격을 위한 가시성 추적기
 * - 화면 노출 면적: 50% (THRESHOLD_PERCENT)
 * - 지속 시간: 1.0초 (DURATION_MS)
 * 해당 조건 달성 시 successAction 실행
 */
public class ViewabilityTracker {

    private static final String TAG = "ViewabilityTracker";

    // 최초 성공 시 impression 요청 실행
    private final Runnable successAction;
    private final View targetView;

    // 가시성 면적
    private static final double THRESHOLD_PERCENT = 0.5;
    // 지속 시간 (ms)
    private static final long DURATION_MS = 1000L;

    /**
     * The main looper runs the delayed task on the UI thread, the same thread that delivers
     * ViewTreeObserver callbacks. isTimerRunning is a plain boolean and relies on that single
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // 중복 호출 방지 플래그
    private final AtomicBoolean isReleased = new AtomicBoolean(false);

    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ViewTreeObserver.OnWindowFocusChangeListener focusChangeListener;
    private View.OnAttachStateChangeListener attachStateListener;
    private boolean isTimerRunning = false;

    /**
     * 기본 성공 조건 (면적 50%, 1초)으로 생성
     */
    public ViewabilityTracker(View v, Runnable successAction) {
        this.targetView = v;
        this.successAction = successAction;
        // Listeners are registered in the constructor, so tracking starts immediately.
        initListeners();
    }

    /**
     * 성공 조건 (면적, 시간)
     */
    public ViewabilityTracker(View v, double threshold, long duration, Runnable successAction) {
        // threshold is a fraction of the view's area (0.5 means 50%), and duration is in
        // milliseconds. Neither value is range-checked.
        this.targetView = v;
        this.visibilityThreshold = threshold;
        this.durationMillis = duration;
        this.successAction = successAction;
        initListeners();
    }

    /**
     * 가시성 조건이 지속 시간 동안 유지되면 실행되는 작업
     */
    private final Runnable exposureSuccessfulTask = new Runnable() {
        @Override
        public void run() {
            if (successAction != null) {
                successAction.run();
            }
            AdPieLog.i(TAG, "Viewability criteria met: Impression captured (Threshold: "
                    + visibilityThreshold * 100.0 + "%, Duration: "
                    + durationMillis + "ms)");
            // Releasing right after success makes the impression fire at most once per tracker.
            release();
        }
    };

    /**
     * 리스너 등록 -> ViewTreeObserver를 통해 스크롤, 레이아웃 변경, 윈도우 포커스 변경 감지
     */
    private void initListeners() {
        scrollListener = this::checkViewability;
        layoutListener = this::checkViewability;
        // Losing window focus makes the next check fail, which stops the timer.
        focusChangeListener = hasFocus -> {
            checkViewability();
        };

        ViewTreeObserver observer = targetView.getViewTreeObserver();
        observer.addOnScrollChangedListener(scrollListener);
        observer.addOnGlobalLayoutListener(layoutListener);
        observer.addOnWindowFocusChangeListener(focusChangeListener);

        // Detaching ends tracking for good. Reattaching the view does not restart it.
        attachStateListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                release();
            }
        };
        targetView.addOnAttachStateChangeListener(attachStateListener);
    }

    /**
     * 가시성(면적+윈도우 포커스)을 체크하고 타이머를 제어
     */
    private void checkViewability() {
        // Once released, late listener callbacks do nothing.
        if (isReleased.get()) {
            return;
        }

        if (isViewVisibleEnough()) {
            // startTimer does nothing while a countdown is pending, so repeated scroll and layout
            // events don't extend the window. Any failing check cancels the countdown, and the
            // next passing check starts a full new one.
            startTimer();
        } else {
            stopTimer();
        }
    }

    /**
     * 규격 요구대로 뷰의 가시성(면적+윈도우 포커스)을 판단
     */
    private boolean isViewVisibleEnough() {
        // 1. 뷰가 없거나 부모를 포함해 화면에 표시되지 않는 경우
        if (targetView == null) {
            AdPieLog.d(TAG, "Visibility False: Target view is null");
            return false;
        }

        if (!targetView.isShown()) {
            AdPieLog.d(TAG, "Visibility False: View or its parent is not visible (GONE/INVISIBLE)");
            return false;
        }

        // 2. Rule 2: 미 실행 화면 (Window Focus Check)
        // 스크린 OFF, 앱 백그라운드 시 포커스가 손실되어 노출 중단
        if (!targetView.hasWindowFocus()) {
            AdPieLog.d(TAG, "Visibility False: Window has lost focus (Screen off or App backgrounded)");
            return false;
        }

        // 3. 완전 투명 시 발화 않음 (alpha check)
        if (targetView.getAlpha() <= 0.0f) {
            AdPieLog.d(TAG, "Visibility False: View alpha is 0.0");
            return false;
        }

        // 4. Rule 1: 노출 면적 기준 이상 체크
        Rect visibleRect = new Rect();
        boolean isVisiblePartially = targetView.getGlobalVisibleRect(visibleRect);

        if (isVisiblePartially) {
            // Areas are multiplied as long so large dimensions can't overflow int. For example, a
            // 300x250 view with 300x125 visible gives 37500 / 75000 = 0.5, which meets the default
            // threshold because the comparison is >=.
            long visibleArea = (long) visibleRect.width() * visibleRect.height();
            long totalArea = (long) targetView.getWidth() * targetView.getHeight();

            // A zero-size view is never counted, which also avoids dividing by zero.
            if (totalArea <= 0) {
                AdPieLog.d(TAG, "Visibility False: View dimensions are 0");
                return false;
            }

            double visibilityPercent = (double) visibleArea / totalArea;

            if (visibilityPercent >= visibilityThreshold) {
                // 성공 조건 모두 만족
                AdPieLog.d(TAG, String.format(Locale.US, "Visibility True: Criteria satisfied (%.2f%% exposed)", visibilityPercent * 100));
                return true;
            } else {
                AdPieLog.d(TAG, String.format(Locale.US, "Visibility False: Insufficient area (%.2f%% < %.0f%%)", visibilityPercent * 100, visibilityThreshold * 100));
                return false;
            }
        }
        else {
            AdPieLog.d(TAG, "Visibility False: View is completely out of the visible screen bounds");
            return false;
        }
    }

    /**
     * 타이머 시작 (조건 만족 시)
     */
    private void startTimer() {
        if (!isTimerRunning) {
            isTimerRunning = true;
            AdPieLog.d(TAG, "Viewability Timer STARTED: Waiting for " + durationMillis + "ms...");
            // 지속 시간 후 성공 작업 실행하도록 예약
            handler.postDelayed(exposureSuccessfulTask, durationMillis);
        }
    }

    /**
     * 타이머 중지 (조건 미달성 시)
     */
    private void stopTimer() {
        if (isTimerRunning) {
            isTimerRunning = false;
            AdPieLog.d(TAG, "Viewability Timer STOPPED: Criteria no longer met or view detached.");
            // 예약된 성공 작업 취소
            handler.removeCallbacks(exposureSuccessfulTask);
        }
    }

    /**
     * Impression 콜백 관련 리스너를 안전하게 해제 (중복 호출 시 안전 처리)
     */
    public void release() {
        // getAndSet lets only the first caller proceed, whether that is the success task, detach,
        // or cancel(). Later calls return immediately.
        if (isReleased.getAndSet(true)) {
            return;
        }

        // The pending success task is cancelled before anything else, so it cannot fire after
        // release.
        stopTimer();

        if (targetView == null) return;

        removeListenerSafe(() -> {
            // The observer is fetched again at removal time, and isAlive() is checked because
            // calling methods on a dead ViewTreeObserver throws IllegalStateException.
            ViewTreeObserver observer = targetView.getViewTreeObserver();
            if (observer.isAlive() && scrollListener != null) {
                observer.removeOnScrollChangedListener(scrollListener);
            }
        });

        removeListenerSafe(() -> {
            ViewTreeObserver observer = targetView.getViewTreeObserver();
            if (observer.isAlive() && layoutListener != null) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            }
        });

        removeListenerSafe(() -> {
            ViewTreeObserver observer = targetView.getViewTreeObserver();
            if (observer.isAlive() && focusChangeListener != null) {
                observer.removeOnWindowFocusChangeListener(focusChangeListener);
            }
        });

        targetView.removeOnAttachStateChangeListener(attachStateListener);

        scrollListener = null;
        layoutListener = null;
        focusChangeListener = null;
        attachStateListener = null;
    }

    /**
     * 리스너 해제 시 발생한 예외를 잡아 로깅하는 유틸 메서드
     */
    private void removeListenerSafe(Runnable removeTask) {
        try {
            removeTask.run();
        } catch (Exception e) {
            AdPieLog.e(TAG, "Listener removal failed: " + e.getMessage());
        }
    }

    /**
     * Returns false once the tracker has been released by success, detach, or cancel().
     */
    public boolean isActive() {
        return !isReleased.get();
    }

    /** 외부 요청에 의한 관찰 중단 (Force Cancel) */
    public void cancel() {
        AdPieLog.i(TAG, "Viewability tracking canceled by external call.");
        release(); // 기존 release 로직 호출
    }

    private double visibilityThreshold = THRESHOLD_PERCENT;
    private long durationMillis = DURATION_MS;
}
