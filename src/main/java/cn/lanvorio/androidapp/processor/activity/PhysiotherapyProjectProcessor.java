/*
 * Loads the physiotherapy project list cache-first. getFromCache reports the stored projects at
 * once if there are any, then passes their highest project_id to checkUpdate. When the network is
 * available and the update endpoint answers SUCCESS, getFromInternet downloads the full list. It
 * replaces the project, period and acupoint tables and reports the fresh list. The listener can
 * therefore receive onGetSuccess twice: once from cache and once from the server.
 */
package cn.lanvorio.androidapp.processor.activity;

import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.Acupoint;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.data.model.ProjectData;
import cn.lanvorio.androidapp.data.model.ProjectPeriod;
import cn.lanvorio.androidapp.helper.NetworkHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.BaseProcessor;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PhysiotherapyProjectProcessor extends BaseProcessor {

    private static final String TAG = PhysiotherapyProjectProcessor.class.getSimpleName();

    /**
     * Cleared by onDestroy; a null value stops both reporting and the follow-up download.
     */
    private IPhysiotherapyProjectCallback mCallback;

    public interface IPhysiotherapyProjectCallback {
        void onGetSuccess(List<Project> list);

        void onGetError(String message);
    }

    public PhysiotherapyProjectProcessor(IPhysiotherapyProjectCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Nothing to prepare; all work starts from getFromCache.
     */
    @Override
    public void init() {

    }

    /**
     * Entry point, and the only public load method: it reads all cached projects, then always
     * continues with checkUpdate, even when the cache is empty.
     */
    public void getFromCache() {
        List<Project> projectList = DaoHelper.getInstance().getSession().getProjectDao().queryBuilder().list();

        // Starts at 0, so an empty cache sends lastId 0. With cached project_ids 3, 7 and 5, the
        // loop leaves id = 7.
        long id = 0;
        if (projectList != null && projectList.size() > 0) {
            if (mCallback != null) {
                mCallback.onGetSuccess(projectList);
            }

            for (Project p : projectList) {
                if (p.getProject_id() > id) {
                    id = p.getProject_id();
                }
            }
        }

        checkUpdate(id);
    }

    /**
     * Without network nothing is sent and no callback fires. With an empty cache and no network,
     * the listener therefore hears nothing at all.
     */
    private void checkUpdate(long lastId) {
        if (NetworkHelper.isNetworkAvailable(mContext)) {
            WehealDataService.getProjectService().update(lastId, new Callback<BaseModel<Object>>() {
                @Override
                public void success(BaseModel<Object> model, Response response) {
                    Error.d(model.getErrorcode(), response.getUrl());

                    if (mCallback != null) {
                        // Any code other than SUCCESS is ignored silently, leaving the cached list
                        // already reported as the result.
                        if (model.getErrorcode() == Error.SUCCESS) {
                            getFromInternet();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (mCallback != null) {
                        mCallback.onGetError(Error.getErrMsg(error));
                    }
                }
            });
        }
    }

    /**
     * Downloads the full project tree and rebuilds the local cache from it before reporting.
     */
    private void getFromInternet() {
        WehealDataService.getProjectService().list(new Callback<BaseModel<ProjectData>>() {
            @Override
            public void success(BaseModel<ProjectData> model, Response response) {
                WeLog.d(TAG, model.getErrorcode() + "");

                if (mCallback != null) {
                    if (model.getErrorcode() == Error.SUCCESS) {
                        List<Project> projects = model.getData().getProjects();

                        // All three tables are emptied first so the cache holds exactly the
                        // server's list, with no leftovers from older downloads.
                        DaoHelper.getInstance().getSession().getProjectDao().deleteAll();
                        DaoHelper.getInstance().getSession().getProjectPeriodDao().deleteAll();
                        DaoHelper.getInstance().getSession().getAcupointDao().deleteAll();

                        for (Project project : projects) {
                            // Parents go in before children: each period is linked through
                            // project.getId() and each acupoint through period.getId(), both read
                            // right after the parent's insert.
                            DaoHelper.getInstance().getSession().getProjectDao().insert(project);

                            List<ProjectPeriod> projectPeriods = project.getProject_detail();
                            for (ProjectPeriod period : projectPeriods) {
                                // Links use the local row id (getId), not the server's project_id.
                                period.setProject_id(project.getId());

                                DaoHelper.getInstance().getSession().getProjectPeriodDao().insert(period);

                                List<Acupoint> acupoints = period.getAcupoint();
                                for (Acupoint acupoint : acupoints) {
                                    acupoint.setProject_detail_id(period.getId());

                                    DaoHelper.getInstance().getSession().getAcupointDao().insert(acupoint);
                                }
                            }
                        }

                        // Reports the same objects that were just stored, so the listener gets the
                        // server list even though it was also written to the cache.
                        mCallback.onGetSuccess(projects);
                    } else {
                        mCallback.onGetError(Error.getErrMsg(model.getErrorcode()));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (mCallback != null) {
                    mCallback.onGetError(Error.getErrMsg(error));
                }
            }
        });
    }

    /**
     * Detaches the listener; a running update check then stops before downloading, since both
     * steps test mCallback.
     */
    public void onDestroy() {
        this.mCallback = null;
    }
}
