/*
 * Declares the two GET calls to the app server, config by user, version and channel, and pay
 * status by user, and hands out one shared Retrofit client for them.
 */
package net.velrinix.scenemapfree.api;

import android.os.Handler;
import android.os.Looper;

import net.velrinix.scenemapfree.AppConfig;
import net.velrinix.scenemapfree.model.ConfigResp;
import net.velrinix.scenemapfree.model.PayStatusResp;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {

    @GET("api/config")
    Call<ConfigResp> getConfig(@Query("userId") String userId, @Query("version") String version,
                               @Query("channel") String channel);

    @GET("api/payStatus")
    Call<PayStatusResp> getPayStatus(@Query("userId") String userId);

    /**
     * Holder is only loaded on the first getInstance call, so the client is built lazily and once.
     */
    static ApiService getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Relative paths such as api/config resolve against SERVER_URL, which must end in a slash for
     * Retrofit's baseUrl to accept it.
     */
    class Holder {
        // 回调在主线程执行
        static final ApiService INSTANCE = new Retrofit.Builder()
                .baseUrl(AppConfig.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(ApiService.class);
    }
}
