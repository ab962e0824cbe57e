/*
 * Declares Retrofit endpoints for questions: a paged list returned as an RxJava Observable, and a
 * form POST that adds a question with an anonymous flag.
 */
package cn.lanvorio.androidapp.data.service;

import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.QuestionData;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

import rx.Observable;

public interface IQuestionService {

    /**
     * The list call runs only when the Observable is subscribed, unlike add, which Retrofit starts
     * at once and answers through the Callback.
     */
    @GET("/?m=api_app_v1&c=question&a=pagelist")
    Observable<BaseModel<QuestionData>> list(@Query("contentsize") int contentsize,
                                             @Query("question_find_title") String question_find_title,
                                             @Query("pagenum") int pagenum, @Query("pagesize") int pagesize,
                                             @Query("last_question_id") int last_question_id);

    /**
     * The title, anonymous flag and auth code all go in the form body; none of them goes in the
     * query string.
     */
    @FormUrlEncoded
    @POST("/?m=api_app_v1&c=question&a=add")
    void add(@Field("question_title") String question_title, @Field("anonymous") int anonymous, @Field("user_authcode") String user_authcode, Callback<BaseModel<Object>> callback);
}
