/*
 * Keeps one process-wide instance, created when the class loads, whose Configuration carries the
 * debug-log flag. Callers reach the flag through getInstance().getConfiguration(), so every reader
 * shares the same setting.
 */
package com.tellalin.adpie.sdk;

/**
 * SDK 전역 싱글톤: 설정(Configuration)을 보관
 */
public class AdPieSDK {

    private static final AdPieSDK INSTANCE = new AdPieSDK();

    private final Configuration mConfiguration = new Configuration();

    private AdPieSDK() {
    }

    public static AdPieSDK getInstance() {
        return INSTANCE;
    }

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    /**
     * SDK 설정: 디버그 로그 여부 (기본 꺼짐)
     */
    public static class Configuration {

        /**
         * Volatile, so a value set on one thread is seen by any thread that reads it afterwards.
         */
        private volatile boolean mAdpieSdkLog;

        public boolean isAdpieSdkLog() {
            return mAdpieSdkLog;
        }

        public void setAdpieSdkLog(boolean adpieSdkLog) {
            this.mAdpieSdkLog = adpieSdkLog;
        }
    }
}
