/*
 * Declares the Retrofit endpoint that fetches advertisement data, sending the last known ad id as
 * a query parameter and delivering the result asynchronously.
 */
package cn.lanvorio.androidapp.data.service;

import cn.lanvorio.androidapp.data.model.AdvertisementDataModel;
import cn.lanvorio.androidapp.data.model.BaseModel;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface IAdService {

    @GET("/?m=api_app_v1&c=ad&a=getad")
    void getad(@Query("last_ad_id") long last_ad_id, Callback<BaseModel<AdvertisementDataModel>> adCallback);
}
