/*
 * Runs keyword searches over questions and knowledge articles. The request runs on the IO
 * scheduler, and results go to an ISearchCallback on the Android main thread. Each search method
 * subscribes once. Its onNext checks the response error code and forwards either the found list,
 * with the caller's page number and the server's last id, or an error message. onDestroy clears
 * the callback, and every delivery checks for null first, so responses that arrive after it are
 * dropped. Nothing is cached or kept between calls.
 */
package cn.lanvorio.androidapp.processor.activity;

import cn.lanvorio.androidapp.AppConfig;
import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.Knowledge;
import cn.lanvorio.androidapp.data.model.KnowledgeData;
import cn.lanvorio.androidapp.data.model.Question;
import cn.lanvorio.androidapp.data.model.QuestionData;
import cn.lanvorio.androidapp.processor.BaseProcessor;

import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SearchProcessor extends BaseProcessor {
    public final static String TAG = SearchProcessor.class.getSimpleName();
    /**
     * Set in the constructor and nulled by onDestroy; it is read on the main thread when a
     * response arrives.
     */
    private ISearchCallback mCallback;

    public interface ISearchCallback {
        void onGetSocialSuccess(List<Question> questionList, int pageNum, int lastId);

        void onGetKnowledgeSuccess(List<Knowledge> knowledgeList, int pageNum, int lastId);

        void onGetError(String message);
    }

    public SearchProcessor(ISearchCallback iCallBack) {
        this.mCallback = iCallBack;
    }

    public void onDestroy() {
        mCallback = null;
    }

    public void searchQuestion(String keyWord, int pageNum, int lastId) {
        // Asks for pages of PAGE_SIZE. The pageNum and lastId from the caller are passed straight
        // through; CONTENT_SIZE is passed as it stands.
        WehealDataService.getQuestionService().list(AppConfig.Client.CONTENT_SIZE, keyWord, pageNum, AppConfig.Client.PAGE_SIZE, lastId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<BaseModel<QuestionData>>() {
                    // Nothing to do on completion, because each result was already handled in
                    // onNext.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mCallback != null) {
                            mCallback.onGetError(Error.getErrMsg(e));
                        }
                    }

                    @Override
                    public void onNext(BaseModel<QuestionData> questionData) {
                        if (mCallback != null) {
                            // A response can arrive normally and still carry a non-success code;
                            // that case goes to onGetError with the message mapped from the code,
                            // not through onError.
                            if (questionData.getErrorcode() == Error.SUCCESS) {
                                // pageNum is echoed from the request, not read from the response,
                                // so the caller can tell which page this is; the last id comes
                                // from the server.
                                mCallback.onGetSocialSuccess(questionData.getData().getQuestions(), pageNum, questionData.getData().getLast_question_id());
                            } else {
                                mCallback.onGetError(Error.getErrMsg(questionData.getErrorcode()));
                            }
                        }
                    }
                });
    }

    public void searchKnowledge(String keyWord, int pageNum, int lastId) {
        // Same flow as searchQuestion but against the health service; the fourth argument is the
        // slot KnowledgeProcessor fills with its recommend value, and here it is fixed at 0.
        WehealDataService.getHealthService().list(keyWord, pageNum, AppConfig.Client.PAGE_SIZE, 0, lastId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<BaseModel<KnowledgeData>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mCallback != null) {
                            mCallback.onGetError(Error.getErrMsg(e));
                        }
                    }

                    @Override
                    public void onNext(BaseModel<KnowledgeData> knowledgeData) {
                        if (mCallback != null) {
                            if (knowledgeData.getErrorcode() == Error.SUCCESS) {
                                mCallback.onGetKnowledgeSuccess(knowledgeData.getData().getHealth_articles(), pageNum, knowledgeData.getData().getLast_health_article_id());
                            } else {
                                mCallback.onGetError(Error.getErrMsg(knowledgeData.getErrorcode()));
                            }
                        }
                    }
                });

    }
}
