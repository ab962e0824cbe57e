/*
 * Declares Retrofit endpoints for projects: the full list, an update check against the last known
 * project id, the user's own projects, and an upload of project data to the server.
 */
package cn.lanvorio.androidapp.data.service;

import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.MyProject;
import cn.lanvorio.androidapp.data.model.ProjectData;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface IProjectService {

    @GET("/?m=api_app_v1&c=project&a=pagelist")
    void list(Callback<BaseModel<ProjectData>> callback);

    @GET("/?m=api_app_v1&c=project&a=update")
    void update(@Query("last_project_id") long last_project_id, Callback<BaseModel<Object>> callback);

    /**
     * The reply is a list of MyProject, not a paged wrapper, and the auth code travels as a query
     * parameter.
     */
    @GET("/?m=api_app_v1&c=project&a=myprojects")
    void myprojects(@Query("user_authcode") String authCode, Callback<BaseModel<List<MyProject>>> callback);

    @FormUrlEncoded
    @POST("/?m=api_app_v1&c=project&a=cloudupdate")
    void cloudupdate(@Field("data") String data, @Query("user_authcode") String authCode, Callback<BaseModel<Object>> callback);

}
