/*
 * Declares the server calls as Retrofit POST endpoints that return RxJava 1 Observables of
 * BaseNewComResult. Every caller goes through getInstance, which hands out one shared client.
 * Requests are sent only when an Observable is subscribed to, and each reply goes through the same
 * Gson that AppGlobals shares with the rest of the app.
 */
package com.sl.tj.gaohebeivoice.Network;

import com.sl.tj.gaohebeivoice.Data.HistoryInfoModel;
import com.sl.tj.gaohebeivoice.Data.ReceiveModel;
import com.sl.tj.gaohebeivoice.Data.Request.AnswerRequest;
import com.sl.tj.gaohebeivoice.Data.Request.MeaaageRequest;
import com.sl.tj.gaohebeivoice.Data.Request.RequestPublic;
import com.sl.tj.gaohebeivoice.Data.Result.BaseNewComResult;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import rx.Observable;
import unnamed.AppGlobals;

/** The server's API: each call posts its request as JSON to AppGlobals.serverUrl/api/<name>. */
public interface ApiRetrofit {
    /**
     * Reading Holder.instance here is what makes the JVM load Holder, so the client is built no
     * earlier than the first getInstance.
     */
    static ApiRetrofit getInstance() {
        return Holder.instance;
    }

    @POST("api/GetHisList")
    Observable<BaseNewComResult<List<HistoryInfoModel>>> GetHisList(@Body RequestPublic request);

    @POST("api/GetOneHistory")
    Observable<BaseNewComResult<List<HistoryInfoModel>>> GetOneHistory(@Body HistoryInfoModel request);

    @POST("api/GetNewSession")
    Observable<BaseNewComResult<String>> GetNewSession(@Body AnswerRequest request);

    @POST("api/GetAnswerData")
    Observable<BaseNewComResult<String>> GetAnswerData(@Body AnswerRequest request);

    @POST("api/NewSendData")
    Observable<BaseNewComResult<ReceiveModel>> NewSendData(@Body MeaaageRequest request);

    /** Made on the first call, with the server setting of that moment. */
    class Holder {
        /**
         * The trailing "/" matters: Retrofit requires a base URL that ends in a slash, and
         * relative paths such as "api/GetHisList" are resolved under it.
         */
        static final ApiRetrofit instance = new Retrofit.Builder()
                .baseUrl(AppGlobals.serverUrl + "/")
                .addConverterFactory(GsonConverterFactory.create(AppGlobals.gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(ApiRetrofit.class);
    }
}
