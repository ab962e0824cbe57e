/*
 * Reads the current user's queued ProjectOperation rows, turns them into SyncProject entries and
 * posts them as one JSON array. Only after the server accepts them does getRemoteData fetch the
 * project list, rewrite the user's MyProject rows, clear the queue and record LAST_SYNC_TIME.
 * operation merges each new local change into that queue, and getLocal reads back the rows that
 * sync last wrote. Results of a sync go to the single listener field mListener.
 */
package cn.lanvorio.androidapp.helper;

import android.content.Context;

import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.MyProjectDao;
import cn.lanvorio.androidapp.dao.ProjectOperationDao;
import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.MyProject;
import cn.lanvorio.androidapp.data.model.ProjectOperation;
import cn.lanvorio.androidapp.data.model.SyncProject;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Keeps a per-user queue of local project operations and syncs it with the cloud. It uploads the
 * queue first, then replaces the user's local MyProject rows with the server list. initialize
 * must run first, because a successful download writes to preferences.
 */
public class SyncHelper {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SyncHelper instance;

    private Context mContext;

    private Gson mGson;

    /**
     * Null until initialize runs; getRemoteData writes LAST_SYNC_TIME through it.
     */
    private SharedPreferencesHelper mSharedPreferencesHelper;

    /**
     * Set by each logged-in sync call and read by the Retrofit callbacks when they fire, so a
     * newer sync's listener also receives the results of an earlier request still in flight.
     */
    private SyncListener mListener;

    private static final String TAG = SyncHelper.class.getSimpleName();

    /**
     * Action strings stored in ProjectOperation rows and sent as SyncProject actions; all
     * comparisons use equals, so case matters.
     */
    public static final String ADD_ACTION = "add";
    public static final String DELETE_ACTION = "delete";
    public static final String UPDATE_ACTION = "update";

    public SyncHelper(){
        mGson = new Gson();
    }

    public static SyncHelper getInstance(){
        if(null == instance){
            instance = new SyncHelper();
        }
        return instance;
    }

    public void initialize(Context mContext) {
        this.mContext = mContext;
        this.mSharedPreferencesHelper = new SharedPreferencesHelper(mContext, "LANVORIO");
    }

    /**
     * Does nothing, and calls no listener, when isLoginCorrect is false. Otherwise it takes the
     * auth code and user id from the current user, which isLoginCorrect may just have restored
     * from preferences.
     */
    public void sync(SyncListener listener) {
        if(UserHelper.getInstance().isLoginCorrect()) {
            mListener = listener;
            final String authCode = WehealDataCenter.getInstance().getCurrentUser().getUser_authcode();
            final long userId = WehealDataCenter.getInstance().getCurrentUser().getUser_id();
            List<ProjectOperation> projectOperationList = DaoHelper.getInstance().getSession().getProjectOperationDao().queryBuilder().where(ProjectOperationDao.Properties.User_id.eq(userId)).list();

            // An empty queue skips the upload and goes straight to the download.
            if (null != projectOperationList && projectOperationList.size() > 0) {
                WeLog.d(TAG, "has project operations");
                final List<SyncProject> uploadList = new ArrayList<SyncProject>();
                for (ProjectOperation operation : projectOperationList) {
                    final long projectId = operation.getProject_id();
                    SyncProject uploadProject = new SyncProject();
                    uploadProject.setAction(operation.getAction());
                    uploadProject.setTime(operation.getTime());
                    uploadProject.setProject_id(projectId);
                    // ADD and UPDATE entries are sent only while the user still has a local
                    // MyProject row for the project, and they carry its my_project_time. DELETE
                    // entries are sent without it, and any other action string is dropped.
                    // Example: queued add p1 (row present), update p2 (row gone) and delete p3
                    // give an upload of p1 and p3 only.
                    if (operation.getAction().equals(UPDATE_ACTION) || operation.getAction().equals(ADD_ACTION)) {
                        MyProject myProject = DaoHelper.getInstance().getSession().getMyProjectDao().queryBuilder().where(MyProjectDao.Properties.Project_id.eq(projectId), MyProjectDao.Properties.User_id.eq(userId)).unique();
                        if (null != myProject) {
                            uploadProject.setMy_project_time(myProject.getMy_project_time());
                            uploadList.add(uploadProject);
                        }
                    } else if (operation.getAction().equals(DELETE_ACTION)) {
                        uploadList.add(uploadProject);
                    }

                    WeLog.d(TAG, "operation = " + mGson.toJson(operation));
                }
                WeLog.d(TAG, "upload data = " + mGson.toJson(uploadList));
                // The array is sent even if every entry was dropped. On an error code or a network
                // failure the queue is left as it is, so the same operations go out again on the
                // next sync.
                WehealDataService.getProjectService().cloudupdate(mGson.toJson(uploadList), authCode, new Callback<BaseModel<Object>>() {
                    @Override
                    public void success(BaseModel<Object> baseModel, Response response) {
                        Error.d(baseModel.getErrorcode(), response.getUrl());
                        if (baseModel.getErrorcode() == Error.SUCCESS) {
                            // The download starts only after the upload succeeded, so the server
                            // list already includes the queued changes.
                            getRemoteData(authCode,userId);
                        } else {
                            if (null != mListener) {
                                mListener.onSyncError(Error.getErrMsg(baseModel.getErrorcode()));
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Error.d(error);
                        if (null != mListener) {
                            mListener.onSyncError(Error.getErrMsg(error));
                        }
                    }
                });
            } else {
                getRemoteData(authCode, userId);
            }
        }
    }

    private void getRemoteData(final String authCode,final long userId){
        // Reached either after a successful upload or directly when the queue is empty.
        WehealDataService.getProjectService().myprojects(authCode, new Callback<BaseModel<List<MyProject>>>() {
            @Override
            public void success(BaseModel<List<MyProject>> baseModel, Response response) {
                Error.d(baseModel.getErrorcode(), response.getUrl());
                if (baseModel.getErrorcode() == Error.SUCCESS) {
                    // Only userId's MyProject rows are replaced; other users' rows stay.
                    DaoHelper.getInstance().getSession().getMyProjectDao().queryBuilder().where(MyProjectDao.Properties.User_id.eq(userId)).buildDelete().executeDeleteWithoutDetachingEntities();
                    List<MyProject> myProjectList = baseModel.getData();
                    for (MyProject myProject : myProjectList) {
                        // Server rows are stamped with the local userId so that the per-user
                        // queries in getLocal and sync find them.
                        myProject.setUser_id(userId);
                        DaoHelper.getInstance().getSession().getMyProjectDao().insert(myProject);
                    }
                    // The queue is cleared only here, after the new rows are written; this also
                    // removes entries that were left out of the upload.
                    DaoHelper.getInstance().getSession().getProjectOperationDao().queryBuilder().where(ProjectOperationDao.Properties.User_id.eq(userId)).buildDelete().executeDeleteWithoutDetachingEntities();
                    // Stored as epoch milliseconds from System.currentTimeMillis.
                    mSharedPreferencesHelper.putLong("LAST_SYNC_TIME", System.currentTimeMillis());
                    if (null != mListener) {
                        // The listener gets the same list that was just inserted, with user ids
                        // already set.
                        mListener.onSyncSuccess(myProjectList);
                    }
                } else {
                    if(null != mListener) {
                        mListener.onSyncError(Error.getErrMsg(baseModel.getErrorcode()));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Error.d(error);
                if(null != mListener) {
                    mListener.onSyncError(Error.getErrMsg(error));
                }
            }
        });
    }

    /**
     * Keeps at most one queued row per user and project, which the unique() lookup depends on.
     * Without an earlier row the operation is inserted as given.
     */
    public void operation(ProjectOperation operation) {
        ProjectOperation oldOperation = DaoHelper.getInstance().getSession().getProjectOperationDao().queryBuilder()
                .where(ProjectOperationDao.Properties.User_id.eq(operation.getUser_id())
                        , ProjectOperationDao.Properties.Project_id.eq(operation.getProject_id())).unique();
        if (oldOperation != null) {
            WeLog.d(TAG, "exist operation");
            //If an item was added not to the cloud and then deleted, it need not to be uploaded to the cloud
            if (oldOperation.getAction().equals(ADD_ACTION) && operation.getAction().equals(DELETE_ACTION)) {
                DaoHelper.getInstance().getSession().getProjectOperationDao().queryBuilder()
                        .where(ProjectOperationDao.Properties.User_id.eq(operation.getUser_id())
                                , ProjectOperationDao.Properties.Project_id.eq(operation.getProject_id())).buildDelete().executeDeleteWithoutDetachingEntities();
            }
            //if an item was deleted before and add again, then we need to make the action an update action
            if (oldOperation.getAction().equals(DELETE_ACTION) && operation.getAction().equals(ADD_ACTION)) {
                // A project that was deleted and then added again becomes an UPDATE with the newer
                // time, so sync uploads it with its current my_project_time instead of as a
                // delete.
                oldOperation.setTime(operation.getTime());
                oldOperation.setAction(UPDATE_ACTION);
                DaoHelper.getInstance().getSession().getProjectOperationDao().update(oldOperation);
            } else {
                // Otherwise the queued row takes the newest action and time; for example ADD
                // followed by UPDATE stays queued as UPDATE.
                oldOperation.setTime(operation.getTime());
                oldOperation.setAction(operation.getAction());
                DaoHelper.getInstance().getSession().getProjectOperationDao().update(oldOperation);
            }
        } else {
            WeLog.d(TAG, "not exist operation");
            DaoHelper.getInstance().getSession().getProjectOperationDao().insert(operation);
        }
    }

    /**
     * Returns a new list of the current user's MyProject rows, or an empty list when not logged
     * in, so callers get a list they can change without touching the DAO result.
     */
    public List<MyProject> getLocal(){
        if (UserHelper.getInstance().isLoginCorrect()) {
            long userId = WehealDataCenter.getInstance().getCurrentUser().getUser_id();
            List<MyProject> myProjectList = DaoHelper.getInstance().getSession().getMyProjectDao().queryBuilder().where(MyProjectDao.Properties.User_id.eq(userId)).list();
            return new ArrayList<MyProject>(myProjectList);
        }else {
            return new ArrayList<MyProject>();
        }
    }

    /**
     * Receives either the downloaded project list or a message built by Error.getErrMsg.
     */
    public interface SyncListener {
        public void onSyncSuccess(List<MyProject> list);

        public void onSyncError(String error);
    }
}
