package com.tellalin.adpie.sdk.network.apiclient;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Retrofit 서비스 제공: 요청마다 호출자가 절대 URL을 전달
 */
public class RetrofitClient {

    /**
     * 절대 URL(@Url)로 호출되는 API
     */
    public interface Api {

        @GET
        Call<ResponseBody> get(@Url String url,
                               @HeaderMap Map<String, String> headers,
                               @QueryMap Map<String, String> queries);

        @POST
        Call<ResponseBody> postBody(@Url String url,
                                    @HeaderMap Map<String, String> headers,
                                    @Body RequestBody body);
    }

    // The base URL is never used: every call passes an absolute URL.
    private static final Api API = new Retrofit.Builder()
            .baseUrl("http://localhost/")
            .build()
            .create(Api.class);

    private RetrofitClient() {
    }

    public static Api api() {
        return API;
    }
}
