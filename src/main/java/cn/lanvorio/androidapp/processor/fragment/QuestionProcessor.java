/*
 * Loads pages of questions, caches the first page in the local database, and splits pinned
 * questions out of page 1 for separate display. get fetches on the IO scheduler. When page 1
 * succeeds, it rewrites the whole question cache on a new thread. Then, on the main thread, it
 * separates up to four questions flagged as top from the rest before calling back. getFromCache
 * reads the cache split by the same flag, reports it as page 1, and fetches page 1 from the
 * network only when both parts are empty. onDestroy clears the callback, which the asynchronous
 * path checks before use.
 */
package cn.lanvorio.androidapp.processor.fragment;

import cn.lanvorio.androidapp.AppConfig;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.QuestionDao;
import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.Question;
import cn.lanvorio.androidapp.data.model.QuestionData;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.BaseProcessor;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class QuestionProcessor extends BaseProcessor {
    private static final String TAG = QuestionProcessor.class.getSimpleName();
    private ISocialCallback mCallback;

    public interface ISocialCallback {
        void onListSuccess(int pageNum, List<Question> questionList, List<Question> questionTopList, int lastIndex);

        void onListError(String error);
    }

    public QuestionProcessor(ISocialCallback iSocialCallback) {
        mCallback = iSocialCallback;

    }

    @Override
    public void init() {
        super.init();
    }

    public void get(final int pageNum, int lastIndex) {
        WehealDataService.getQuestionService().list(AppConfig.Client.CONTENT_SIZE, null, pageNum, AppConfig.Client.PAGE_SIZE, lastIndex)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .doOnNext(new Action1<BaseModel<QuestionData>>() {
                    @Override
                    public void call(BaseModel<QuestionData> questionListModel) {
                        int errCode = questionListModel.getErrorcode();
                        // deleteAll clears every cached question, unlike the knowledge cache,
                        // which is cleared per recommend value; the write finishes on the
                        // new-thread scheduler before onNext runs.
                        if (errCode == Error.SUCCESS && pageNum == 1) {
                            DaoHelper.getInstance().getSession().getQuestionDao().deleteAll();
                            int lastId = questionListModel.getData().getLast_question_id();
                            List<Question> questionList = questionListModel.getData().getQuestions();
                            if (questionList != null && questionList.size() > 0) {
                                for (Question question : questionList) {
                                    // Stamped on each row so getFromCache can read the last id
                                    // back from a cached row.
                                    question.setLast_question_id(lastId);
                                    DaoHelper.getInstance().getSession().getQuestionDao().insert(question);
                                }
                            }
                    }
                }})
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseModel<QuestionData>>() {
                    @Override
                    public void onCompleted() {
                        WeLog.d(TAG, Thread.currentThread().getName());
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mCallback != null) {
                                mCallback.onListError(Error.getErrMsg(e));
                        }
                    }

                    @Override
                    public void onNext(BaseModel<QuestionData> questionListModel) {
                        if (mCallback != null) {
                            int errCode = questionListModel.getErrorcode();
                            if (errCode == Error.SUCCESS) {
                                List<Question> questionList = questionListModel.getData().getQuestions();
                                List<Question> questionTopList = new ArrayList<>();
                                int lastId = questionListModel.getData().getLast_question_id();
                                // Top questions are split out only on page 1; later pages pass an
                                // empty top list and keep any flagged questions in the main list.
                                if (pageNum == 1 && questionList != null && questionList.size() > 0) {
                                    for (Question question : questionList) {
                                        // Picks in list order and caps at four: with six flagged
                                        // questions, the first four go to the top list and the
                                        // other two stay in the main list.
                                        if (question.getQuestion_top() == 1 && questionTopList.size() < 4)
                                            questionTopList.add(question);
                                    }
                                    // Removes the picked objects from the server's list in place,
                                    // so each question appears in only one of the two lists.
                                    questionList.removeAll(questionTopList);
                                }
                                mCallback.onListSuccess(pageNum, questionList, questionTopList, lastId);

                            } else
                                mCallback.onListError(Error.getErrMsg(errCode));
                        }
                    }
                });
    }

    public void getFromCache() {
        List<Question> questionList = DaoHelper.getInstance().getSession().getQuestionDao().queryBuilder().where(QuestionDao.Properties.Question_top.notEq(1)).list();
        // The cache holds all of page 1, including every flagged question, so this list is not
        // capped at four as the network path is.
        List<Question> questionTopList = DaoHelper.getInstance().getSession().getQuestionDao().queryBuilder().where(QuestionDao.Properties.Question_top.eq(1)).list();
        WeLog.d(TAG, "questionTopList size = " + questionTopList.size());
        int id = 0;
        if (questionList != null && questionList.size() > 0) {
            // The id comes from a non-top row; if only top questions are cached, id stays 0.
            id = questionList.get(0).getLast_question_id();
        }
        // There is no null check on the callback, so this must run before onDestroy.
        mCallback.onListSuccess(1, questionList, questionTopList, id);
        if ((questionList == null || questionList.size() == 0) && (questionTopList == null || questionTopList.size() == 0)) {
            get(1, 0);
        }
    }

    public void onDestroy() {
        mCallback = null;
    }
}
