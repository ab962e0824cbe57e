/*
 * Declares a Retrofit endpoint that returns an RxJava Observable of paged health articles,
 * filtered by title and recommend flag, with the last seen article id passed along.
 */
package cn.lanvorio.androidapp.data.service;

import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.KnowledgeData;

import retrofit.http.GET;
import retrofit.http.Query;

import rx.Observable;

public interface IHealthService {

    @GET("/?m=api_app_v1&c=health&a=pagelist")
    Observable<BaseModel<KnowledgeData>> list(@Query("health_article_find_title") String health_article_find_title, @Query("pagenum") int pagenum, @Query("pagesize") int pagesize, @Query("health_article_recommend") int health_article_recommend, @Query("last_health_article_id") int last_health_article_id);

}
