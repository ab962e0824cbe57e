/*
 * Declares two Retrofit endpoints on the app controller: one asks for update information, and the
 * other submits feedback text with the app version and phone type.
 */
package cn.lanvorio.androidapp.data.service;

import cn.lanvorio.androidapp.data.model.AppUpdate;
import cn.lanvorio.androidapp.data.model.BaseModel;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface IAppService {

    @GET("/?m=api_app_v1&c=app&a=update")
    void update(Callback<BaseModel<AppUpdate>> appUpdateCallback);

    /**
     * All three values travel as URL query parameters, not as a form body; the server's reply
     * carries no typed payload.
     */
    @GET("/?m=api_app_v1&c=app&a=advice")
    void advice(@Query("advice_content") String advice_content, @Query("app_version") String app_version, @Query("phone_type") String phone_type, Callback<BaseModel<Object>> base);
}
