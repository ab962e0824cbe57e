/*
 * Builds the Retrofit RestAdapter aimed at END_POINT and hands out one proxy per service
 * interface, created on first request and cached in static fields. Every adapter built here
 * appends app_type from AppInfo.CLIENT_TYPE to each request. updateRequestInterceptor swaps in an
 * adapter that also sends alt and lng, and it clears the cache so the getters rebuild from the new
 * adapter. debug swaps in an OkHttp-backed adapter but leaves the cache as it is, so it must run
 * before the first getter call to take effect.
 */
package cn.lanvorio.androidapp.data;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.data.service.IAdService;
import cn.lanvorio.androidapp.data.service.IAppService;
import cn.lanvorio.androidapp.data.service.ICodeService;
import cn.lanvorio.androidapp.data.service.IHealthService;
import cn.lanvorio.androidapp.data.service.IProjectService;
import cn.lanvorio.androidapp.data.service.IQuestionService;
import cn.lanvorio.androidapp.data.service.IUserService;

import com.squareup.okhttp.OkHttpClient;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class WehealDataService {

    private static final String TAG = WehealDataService.class.getSimpleName();

    /**
     * The backend's address: the system property lanvorio.server when set (runs and tests point it
     * at the stand-in server on this machine), else the production host.
     */
    public static final String END_POINT = System.getProperty("lanvorio.server", "https://api-server.example");

    private static IUserService mUserService;
    private static ICodeService mCodeService;
    private static IProjectService mProjectService;
    private static IQuestionService mQuestionService;
    private static IHealthService mHealthService;
    private static IAdService mAdService;
    private static IAppService mAppService;


    /**
     * Public, and reassigned by debug and updateRequestInterceptor. The getters read whichever
     * adapter is current when their cached field is null.
     */
    public static RestAdapter mRestAdapter = new RestAdapter.Builder().setEndpoint(END_POINT).setRequestInterceptor(new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            // The empty-string concatenation turns the int constant into the String that the query
            // parameter needs.
            request.addQueryParam("app_type",""+AppInfo.CLIENT_TYPE);
        }
    }).build();

    /**
     * debug调试接口
     *
     * @param client
     */
    public static void debug(OkHttpClient client) {

        // This does not clear the cached services. A later updateRequestInterceptor builds its
        // adapter without setClient, so this OkHttp client is dropped again.
        mRestAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(client))
                .setEndpoint(END_POINT).setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addQueryParam("app_type", "" + AppInfo.CLIENT_TYPE);
                    }
                }).build();
    }

    /**
     * The values are captured once: e.g. ("31.2", "121.5") makes each later request carry alt=31.2
     * and lng=121.5 besides app_type. New coordinates need another call.
     */
    public static void updateRequestInterceptor(final String latitude, final String longitude) {

        mRestAdapter = new RestAdapter.Builder()
                .setEndpoint(END_POINT)
                .setRequestInterceptor(new RequestInterceptor() {
                    public void intercept(RequestFacade request) {

                        request.addQueryParam("app_type", "" + AppInfo.CLIENT_TYPE);
                        request.addQueryParam("alt",latitude);
                        request.addQueryParam("lng",longitude);

                    }
                }).build();


        // 更新 service
        mAdService = null;
        // Clearing every cached proxy is what makes the new parameters apply. Without it the
        // getters would keep returning services bound to the previous adapter.
        mUserService = null;
        mCodeService = null;
        mProjectService = null;
        mQuestionService = null;
        mHealthService = null;
        mAppService = null;
    }

    // 获取 Service 实例

    public static IUserService getUserService() {
        // Each getter follows the same pattern: create the proxy from mRestAdapter once, then
        // return the cached one until updateRequestInterceptor clears it.
        if (mUserService == null) {
            mUserService = mRestAdapter.create(IUserService.class);
        }

        return mUserService;
    }

    public static ICodeService getCodeService() {

        if (mCodeService == null) {
            mCodeService = mRestAdapter.create(ICodeService.class);
        }

        return mCodeService;
    }

    public static IProjectService getProjectService() {

        if (mProjectService == null) {
            mProjectService = mRestAdapter.create(IProjectService.class);
        }

        return mProjectService;
    }

    public static IQuestionService getQuestionService() {

        if (mQuestionService == null) {
            mQuestionService = mRestAdapter.create(IQuestionService.class);
        }

        return mQuestionService;
    }

    public static IHealthService getHealthService() {

        if (mHealthService == null) {
            mHealthService = mRestAdapter.create(IHealthService.class);
        }

        return mHealthService;
    }

    public static IAdService getAdService() {

        if (mAdService == null) {
            mAdService = mRestAdapter.create(IAdService.class);
        }

        return mAdService;
    }

    public static IAppService getAppService() {
        if (mAppService == null) {
            mAppService = mRestAdapter.create(IAppService.class);
        }
        return mAppService;
    }
}
