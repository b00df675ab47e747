/*
 * Declares a form-encoded POST login whose full URL is given per call and whose raw response body
 * arrives as an Observable string.
 */
package com.talrivio.requestHandler;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIService {
    @FormUrlEncoded
    @POST
    Observable<String> login(@Url String url, @Field("username") String username, @Field("password") String password,
                             @Field("udid") String udid, @Field("a") String a, @Field("b") String b);
}
