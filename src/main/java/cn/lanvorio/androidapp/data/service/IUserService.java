/*
 * Declares Retrofit endpoints for user accounts: phone login and registration, WeChat and Weibo
 * login and registration, password recovery, profile fetch, phone check, and profile or avatar
 * updates. The void methods run asynchronously and answer through a Callback. The methods that
 * return Observable run only when subscribed. Both uploadPortion and update post to the same user
 * update action, and the update_type query value picks what changes.
 */
package cn.lanvorio.androidapp.data.service;

import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.User;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

import rx.Observable;

public interface IUserService {

    /**
     * A multipart request that sends the image file as the "user_head" part, while update_type and
     * the auth code ride in the query string.
     */
    @Multipart
    @POST("/?m=api_app_v1&c=user&a=update")
    void uploadPortion(@Query("update_type") String portion, @Query("user_authcode") String user_authcode, @Part("user_head") TypedFile file, Callback<BaseModel<User>> callback);

    @GET("/?m=api_app_v1&c=user&a=getinfo")
    Observable<BaseModel<User>> getinfo(@Query("user_authcode") String authCode);

    @GET("/?m=api_app_v1&c=user&a=check_tel")
    Observable<BaseModel<Object>> checkTel(@Query("user_tel") String user_tel);

    @FormUrlEncoded
    @POST("/?m=api_app_v1&c=user&a=update")
    Observable<BaseModel<User>> update(@Query("update_type") String update_type, @Query("user_authcode") String user_authcode, @Field("update_data[user_name]") String user_name, @Field("update_data[user_password]") String user_password, @Field("update_data[new_user_password]") String new_user_password, @Field("update_data[re_new_user_password]") String re_new_user_password, @Field("update_data[old_user_tel]") String old_user_tel, @Field("update_data[user_tel]") String user_tel, @Field("update_data[seccode]") String seccode, @Field("update_data[code]") String code, @Field("update_data[access_token]") String access_token);

    /**
     * Login and both registration calls return a BaseModel<String>. The WeChat and Weibo login
     * calls return BaseModel<Object>, so their payload stays untyped.
     */
    @FormUrlEncoded
    @POST("/?m=api_app_v1&c=user&a=login")
    void login(@Field("user_tel") String user_tel, @Field("user_password") String user_password, Callback<BaseModel<String>> callback);

    @FormUrlEncoded
    @POST("/?m=api_app_v1&c=user&a=reg")
    void mobileRegister(@Field("user_tel") String user_tel, @Field("user_password") String user_password, @Field("repeat_pwd") String repeat_pwd, @Field("seccode") String seccode, Callback<BaseModel<String>> callback);

    @GET("/?m=api_app_v1&c=user&a=wechat_login")
    void weChatLogin(@Query("code") String code, Callback<BaseModel<Object>> callback);

    /**
     * The WeChat registration sends the phone number, the code from ICodeService, and the WeChat
     * access token and openid, all as query parameters.
     */
    @GET("/?m=api_app_v1&c=user&a=wechat_reg")
    void wechatRegister(@Query("user_tel") String user_tel, @Query("seccode") String seccode, @Query("access_token") String access_token, @Query("openid") String openId, Callback<BaseModel<String>> baseModelCallback);

    @GET("/?m=api_app_v1&c=user&a=weibo_login")
    void weiboLogin(@Query("access_token") String access_token, Callback<BaseModel<Object>> callback);

    /**
     * Mirrors wechatRegister, but sends the Weibo uid where WeChat sends the openid.
     */
    @GET("/?m=api_app_v1&c=user&a=weibo_reg")
    void weiboRegister(@Query("user_tel") String user_tel, @Query("seccode") String seccode, @Query("access_token") String access_token, @Query("uid") String uid, Callback<BaseModel<String>> baseModelCallback);

    @FormUrlEncoded
    @POST("/?m=api_app_v1&c=user&a=losspwd")
    void losspwd(@Field("user_tel") String user_tel, @Field("user_password") String user_password, @Field("seccode") String seccode, Callback<BaseModel<Object>> baseModelCallback);
}
