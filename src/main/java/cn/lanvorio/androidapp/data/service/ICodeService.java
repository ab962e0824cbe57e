/*
 * Declares Retrofit endpoints for verification codes: one requests a code for a phone number, and
 * the other checks a code the user entered.
 */
package cn.lanvorio.androidapp.data.service;

import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.CodeGet;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ICodeService {

    @GET("/?m=api_app_v1&c=seccode&a=getseccode")
    void getCode(@Query("user_authcode") String user_authcode, @Query("user_tel") String user_tel, @Query("type") int type, Callback<BaseModel<CodeGet>> callback);

    /**
     * Callers pass the same phone number and type to checkCode that they used for getCode.
     */
    @GET("/?m=api_app_v1&c=seccode&a=check")
    void checkCode(@Query("seccode") String seccode, @Query("user_tel") String user_tel, @Query("type") int type, Callback<BaseModel<Object>> callback);
}
