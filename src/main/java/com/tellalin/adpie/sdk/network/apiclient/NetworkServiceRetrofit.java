/*
 * Sends HTTP GET requests and UTF-8 form POST requests asynchronously through Retrofit and reports
 * each outcome to a Handler as a Message. Success is what=200 with the response body string as
 * obj. Every other path gives what=-1 with no obj: an empty URL, a non-200 status, an exception
 * while reading the body, a transport failure, or an exception or Error thrown while building or
 * enqueuing the call. The POST body is built through reflection, which picks whichever MediaType
 * and RequestBody factory methods the OkHttp on the classpath provides.
 */
package com.tellalin.adpie.sdk.network.apiclient;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tellalin.adpie.sdk.AdPieSDK;
import com.tellalin.adpie.sdk.util.AdPieLog;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit 기반 GET/POST 요청
 * - 결과는 Handler로 전달
 */
public class NetworkServiceRetrofit {

    public static final String TAG = "NetworkServiceRetrofit";

    /**
     * GET
     */
    public void get(final String url, final Handler handler) {
        // Everything, including building and enqueuing the call, sits inside this try, so a
        // synchronous failure reaches the handler as a -1 message instead of propagating to the
        // caller.
        try {
            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                AdPieLog.d(TAG, "[GET]<<start>>" + url);
            }

            // TextUtils.isEmpty treats null and "" alike; either one fails at once without any
            // request being made.
            if (TextUtils.isEmpty(url)) {
                notifyFailure(handler);
                return;
            }

            // Empty header and query maps are passed, so the request goes to the URL exactly as
            // given.
            RetrofitClient.api()
                    .get(
                            url,
                            Collections.emptyMap(), // headers
                            Collections.emptyMap()  // queries
                    )
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // Only exactly 200 counts as success; for example, 201 or 204 is
                                // reported as failure.
                                if (response.code() == 200) {
                                    // A null body still counts as success and delivers an empty
                                    // string; string() reads the whole body, and if that throws,
                                    // the catch below reports failure instead.
                                    String bodyTxt = (response.body() != null) ? response.body().string() : "";

                                    if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                        AdPieLog.d(TAG, "[GET]<<finish>>" + url + "<<response>>" + response);
                                    }

                                    notifySuccess(handler, bodyTxt);
                                } else {
                                    if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                        AdPieLog.d(TAG, "[GET]<<finish>>" + url + "<<code>>" + response.code());
                                    }
                                    notifyFailure(handler);
                                }
                            } catch (Exception e) {
                                if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                    AdPieLog.e(TAG, e);
                                }
                                notifyFailure(handler);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                AdPieLog.e(TAG, "[GET]<<finish>>" + url + " -> error", t);
                            }
                            notifyFailure(handler);
                        }
                    });

        } catch (Exception e) {
            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                AdPieLog.e(TAG, "[GET]" + url + " -> Exception", e);
            }
            notifyFailure(handler);
        } catch (Error e) {
            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                AdPieLog.e(TAG, "[GET]" + url + " -> Error", e);
            }
            notifyFailure(handler);
        }
    }

    /**
     * POST
     */
    public void post(final String url, String params, final Handler handler) {
        // The params string is sent as given, after conversion to UTF-8 bytes; any form escaping
        // must already be present in it.
        try {
            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                AdPieLog.d(TAG, "[POST]<<start>>" + url);
            }

            if (TextUtils.isEmpty(url)) {
                notifyFailure(handler);
                return;
            }

            // 파라미터는 UTF-8로 인코딩
            if (params == null) {
                // A null params value sends an empty body instead of failing.
                params = "";
            }
            // A final copy is needed because params is reassigned above, so the anonymous callback
            // cannot capture params itself.
            final String encodedParams = params;
            // If either reflective helper throws an IllegalStateException, the outer catch turns
            // it into a -1 failure message.
            RequestBody body = requestBody(
                    encodedParams.getBytes(Charset.forName("UTF-8")),
                    mediaType("application/x-www-form-urlencoded; charset=utf-8")
            );

            RetrofitClient.api()
                    .postBody(
                            url,
                            Collections.emptyMap(), // headers
                            body
                    )
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                if (response.code() == 200) {
                                    String bodyTxt = (response.body() != null) ? response.body().string() : "";

                                    if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                        AdPieLog.d(TAG, "[POST]<<finish>>" + url + "<<param>>" + encodedParams + "<<response>>" + bodyTxt);
                                    }
                                    notifySuccess(handler, bodyTxt);
                                } else {
                                    if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                        AdPieLog.d(TAG, "[POST]<<finish>>" + url + "<<param>>" + encodedParams + "<<code>>" + response.code());
                                    }
                                    notifyFailure(handler);
                                }
                            } catch (Exception e) {
                                if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                    AdPieLog.e(TAG, e);
                                }
                                notifyFailure(handler);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                AdPieLog.e(TAG, "[POST]<<finish>>" + url + "<<param>>" + encodedParams + " -> error", t);
                            }
                            notifyFailure(handler);
                        }
                    });

        } catch (Exception e) {
            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                AdPieLog.e(TAG, "[POST]" + url + "<<param>>" + params + " -> Exception", e);
            }
            notifyFailure(handler);
        } catch (Error e) {
            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                AdPieLog.e(TAG, "[POST]" + url + "<<param>>" + params + " -> Error", e);
            }
            notifyFailure(handler);
        }
    }

    /* ====================== helpers ====================== */

    private void notifySuccess(Handler handler, String bodyTxt) {
        // With a null handler the result is silently discarded.
        if (handler == null) return;
        // The what value 200 marks success, and obj carries the body text for the receiving
        // handler.
        Message msg = Message.obtain(handler, 200, bodyTxt);
        handler.sendMessage(msg);
    }

    /**
     * Sends what=-1 with no obj, so the receiver cannot tell the causes of failure apart.
     */
    private void notifyFailure(Handler handler) {
        if (handler == null) return;
        Message msg = Message.obtain(handler, -1);
        handler.sendMessage(msg);
    }

    /**
     * OkHttp 버전 호환: MediaType.get(...) 혹은 MediaType.parse(...) 모두 지원
     */
    private MediaType mediaType(String value) {
        // Tries the static get(String) first and falls back to parse(String) only when get does
        // not exist. An exception thrown by invoking get goes to the last catch and does not try
        // parse. Both paths invoke with a null receiver because the methods are static.
        try {
            Method m = MediaType.class.getMethod("get", String.class);
            return (MediaType) m.invoke(null, value);
        } catch (NoSuchMethodException ignore) {
            try {
                Method m = MediaType.class.getMethod("parse", String.class);
                return (MediaType) m.invoke(null, value);
            } catch (Exception e) {
                throw new IllegalStateException("No MediaType.get/parse available in this OkHttp", e);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to create MediaType reflectively", e);
        }
    }

    /**
     * OkHttp 버전 호환: RequestBody.create(MediaType, byte[]) or create(byte[], MediaType)
     */
    private RequestBody requestBody(byte[] data, MediaType mediaType) {
        // Tries create(MediaType, byte[]) first, then the reversed create(byte[], MediaType) when
        // the first signature is absent. Any other failure becomes an IllegalStateException, which
        // post catches and reports as failure.
        try {
            // create(MediaType, byte[]) 시도
            Method m = RequestBody.class.getMethod("create", MediaType.class, byte[].class);
            return (RequestBody) m.invoke(null, mediaType, data);
        } catch (NoSuchMethodException ignore) {
            try {
                // 없으면 create(byte[], MediaType)
                Method m = RequestBody.class.getMethod("create", byte[].class, MediaType.class);
                return (RequestBody) m.invoke(null, data, mediaType);
            } catch (Exception e) {
                throw new IllegalStateException("No compatible RequestBody.create(...) found", e);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to invoke RequestBody.create reflectively", e);
        }
    }
}
