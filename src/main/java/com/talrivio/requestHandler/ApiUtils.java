/*
 * Lazily builds one shared Retrofit client for APIService that reads string bodies and returns
 * RxJava 2 observables.
 */
package com.talrivio.requestHandler;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiUtils {
    private static APIService apiService;

    // Each call names its full URL (@Url), so the base URL is never requested.
    public static synchronized APIService getAPIService() {
        // The synchronized method makes the null check and the creation atomic, so concurrent
        // callers all get the same instance.
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl("http://localhost/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(APIService.class);
        }
        return apiService;
    }
}
