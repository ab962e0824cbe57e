/*
 * Loads pages of knowledge articles for one recommend value and keeps the first page in the local
 * database as a cache. get fetches on the IO scheduler. On a new thread it then replaces the
 * cached rows for that recommend value with a successful page 1. Only after that does it deliver
 * the result to the callback on the main thread. getFromCache reports the cached rows at once as
 * page 1 and falls back to get when the cache is empty. onDestroy clears the callback, which the
 * asynchronous path checks before use.
 */
package cn.lanvorio.androidapp.processor.fragment;

import cn.lanvorio.androidapp.AppConfig;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.KnowledgeDao;
import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.Knowledge;
import cn.lanvorio.androidapp.data.model.KnowledgeData;
import cn.lanvorio.androidapp.processor.BaseProcessor;

import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class KnowledgeProcessor extends BaseProcessor {
    private IKnowledgeCallback mCallback;

    public interface IKnowledgeCallback {
        void onListSuccess(int pageNum, List<Knowledge> knowledgeList, int lastIndex);

        void onListError(String error);
    }

    public KnowledgeProcessor(IKnowledgeCallback iKnowledgeCallback) {
        mCallback = iKnowledgeCallback;

    }

    @Override
    public void init() {
        super.init();
    }
    /**
     * pageNum is final because the inner handlers read it after the method returns.
     */
    public void get(final int pageNum, final int recommend, int lastIndex) {
        WehealDataService.getHealthService().list(null, pageNum, AppConfig.Client.PAGE_SIZE, recommend, lastIndex)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .doOnNext(new Action1<BaseModel<KnowledgeData>>() {
                    @Override
                    public void call(BaseModel<KnowledgeData> knowledgeListModel) {
                        int errCode = knowledgeListModel.getErrorcode();
                        // Only a successful first page touches the cache, so it holds at most one
                        // first page per recommend value; later pages are shown but not stored,
                        // and a failed page 1 leaves the old rows in place.
                        if (errCode == Error.SUCCESS && pageNum == 1) {
                            // Deletes only rows with this recommend value, so cached lists for
                            // other values survive.
                            DaoHelper.getInstance().getSession().getKnowledgeDao().queryBuilder().where(KnowledgeDao.Properties.Health_article_recommend.eq(recommend)).buildDelete().executeDeleteWithoutDetachingEntities();
                            int lastId = knowledgeListModel.getData().getLast_health_article_id();
                            List<Knowledge> knowledgeList = knowledgeListModel.getData().getHealth_articles();
                            if (knowledgeList != null && knowledgeList.size() > 0) {
                                for (Knowledge knowledge : knowledgeList) {
                                    // Each row is stamped with the server's last id so
                                    // getFromCache can recover it from any row.
                                    knowledge.setLast_health_article_id(lastId);
                                    DaoHelper.getInstance().getSession().getKnowledgeDao().insert(knowledge);
                                }
                            }
                    }
                }})
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseModel<KnowledgeData>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (mCallback != null) {
                            mCallback.onListError(Error.getErrMsg(e));
                        }
                    }

                    @Override
                    public void onNext(BaseModel<KnowledgeData> knowledgeListModel) {
                        if (mCallback != null) {
                            int errCode = knowledgeListModel.getErrorcode();
                            if (errCode == Error.SUCCESS) {
                                int lastId = knowledgeListModel.getData().getLast_health_article_id();
                                mCallback.onListSuccess(pageNum, knowledgeListModel.getData().getHealth_articles(), lastId);
                            } else {
                                mCallback.onListError(Error.getErrMsg(errCode));
                            }
                        }
                    }
                });
    }

    public void getFromCache(int recommend) {
        List<Knowledge> knowledgeList = DaoHelper.getInstance().getSession().getKnowledgeDao().queryBuilder().where(KnowledgeDao.Properties.Health_article_recommend.eq(recommend)).list();
        int id = 0 ;
        if(knowledgeList!=null && knowledgeList.size()>0){
            id = knowledgeList.get(0).getLast_health_article_id();
        }
        // Calls the callback with no null check, so this must run before onDestroy; an empty cache
        // is reported as an empty list with id 0.
        mCallback.onListSuccess(1,knowledgeList,id);
        // Only an empty cache triggers a network load of page 1 from lastIndex 0; a filled cache
        // is not refreshed here.
        if(knowledgeList==null || knowledgeList.size()==0){
            get(1,recommend,0);
        }
    }

    public void onDestroy() {
        mCallback = null;
    }
}
