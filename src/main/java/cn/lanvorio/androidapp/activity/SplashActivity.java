/*
 * Shows a splash screen, using a cached advertisement image when one is valid right now and the
 * default splash layout otherwise, then opens CommonMainActivity after 3500 ms. checkAd runs on a
 * background thread. It reads stored ads and posts UI changes through mHandler. It asks the server
 * for ads after the last stored id, stores any it gets and prunes expired rows, then download
 * starts fetches for ad images not yet cached. It also starts a physiotherapy project fetch whose
 * outcome is only logged here. initSplashData must run before the thread starts, because checkAd
 * uses mCache and mHandler.
 */
package cn.lanvorio.androidapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.lanvorio.androidapp.dao.AdvertisementDao;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealCache;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.Advertisement;
import cn.lanvorio.androidapp.data.model.AdvertisementDataModel;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.mobile.R;
import cn.lanvorio.androidapp.processor.activity.PhysiotherapyProjectProcessor;
import cn.lanvorio.androidapp.task.DownloadAsyncTask;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashActivity extends BaseActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    //SplashActivity展示用的默认启动页资源
    private RelativeLayout mDefaultSplash;
    //SplashActivity展示用的广告页资源
    private ImageView mAdImageView;

    //记录从缓存中获取的展示的图片
    private Bitmap mAdBitmap;


    /**
     * Disk cache named "ad-cache", keyed by each ad's ad_image value; checkAd reads images from it
     * and download fills it.
     */
    private WehealCache mCache;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    /**
     * 初始化Activity
     */
    private void initialize() {
        //初始化展示的View
        initSplashView();
        //初始化展示数据
        initSplashData();

        //校验是否有广告数据，并展示
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                checkAd();
            }
        };
        thread.start();
    }

    /**
     * 初始化展示的View
     */
    private void initSplashView() {
        setContentView(R.layout.activity_splash);
        mAdImageView = (ImageView) findViewById(R.id.activity_splash_iv);


        mDefaultSplash = (RelativeLayout) findViewById(R.id.activity_splash_default);
    }

    /**
     * 初始化展示用的数据
     */
    private void initSplashData() {
        mCache = WehealCache.get(this, "ad-cache");
        // Created during onCreate, so it is bound to the main thread. handleMessage and the
        // delayed jump to CommonMainActivity both run there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mAdImageView.setVisibility(View.VISIBLE);
                mAdImageView.setImageBitmap(mAdBitmap);
            }
        };

    }

    /**
     * 查询本地记录的广告
     */
    private void checkAd() {
        // Turns milliseconds into seconds by keeping the first ten digits, e.g. 1234567890123
        // becomes 1234567890, which equals dividing by 1000 while the count has 13 digits. Ad
        // start and end times are compared in these seconds.
        String currentTime = ("" + System.currentTimeMillis()).substring(0, 10);

        final long currentSecond = Long.parseLong(currentTime);

        List<Advertisement> advertisementList = DaoHelper.getInstance().getSession()
                .getAdvertisementDao().queryBuilder().list();

        //记录最后一条广告的id
        long maxAdId = 0;
        if (advertisementList != null && advertisementList.size() > 0) {
            // The id of the last row in the query result is sent to the server as its starting
            // point; with no stored ads it stays 0.
            maxAdId = advertisementList.get(advertisementList.size() - 1).getAd_id();

            for (Advertisement advertisementModel : advertisementList) {
                // 只取第一条在有效期内的广告
                if (currentSecond >= advertisementModel.getAd_start_time() && currentSecond
                        <= advertisementModel.getAd_end_time()) {
                    mAdBitmap = mCache.getAsBitmap(advertisementModel.getAd_image());
                    if (mAdBitmap != null) {
                        // The message runs handleMessage on the main thread, which puts mAdBitmap
                        // into the image view; this background thread never touches views
                        // directly.
                        mHandler.obtainMessage().sendToTarget();
                    }
                    break;
                }
            }
        }

        if (mAdBitmap == null) {
            //如果ad缓存中没有启动广告的缓存，就展示默认的启动页
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDefaultSplash.setVisibility(View.VISIBLE);
                }
            });
        }

        //向服务器请求新的广告
        WehealDataService.getAdService().getad(maxAdId, new Callback<BaseModel<AdvertisementDataModel>>() {

            @Override
            public void success(BaseModel<AdvertisementDataModel> model, Response response) {
                WeLog.d(TAG, response.getUrl());
                // New ads are inserted only on a SUCCESS code with a non-empty list, and expired
                // rows, whose end time is before now, are deleted only in that same case.
                if (model.getErrorcode() == Error.SUCCESS) {
                    //存储新的广告信息到数据库中
                    if (model.getData() != null && model.getData().getAds() != null &&
                            model.getData().getAds().size() > 0) {
                        for (Advertisement advertisementModel : model.getData().getAds()) {
                            DaoHelper.getInstance().getSession().getAdvertisementDao().insert
                                    (advertisementModel);
                        }

                        //删除数据库中已过期的广告
                        DaoHelper.getInstance().getSession().getAdvertisementDao().queryBuilder()
                                .where(AdvertisementDao.Properties.Ad_end_time.lt
                                        (currentSecond)).buildDelete()
                                .executeDeleteWithoutDetachingEntities();
                    }
                }

                //下载图片
                download();
            }

            @Override
            public void failure(RetrofitError error) {
                WeLog.d(TAG, error.getUrl() + "  " + error.getMessage());
                //下载图片
                download();
            }
        });

        //向服务器请求理疗项目，我的理疗和离线缓存按它们列出项目
        PhysiotherapyProjectProcessor projectProcessor = new PhysiotherapyProjectProcessor(
                new PhysiotherapyProjectProcessor.IPhysiotherapyProjectCallback() {
                    @Override
                    public void onGetSuccess(List<Project> list) {
                        WeLog.d(TAG, list.size() + " projects");
                    }

                    @Override
                    public void onGetError(String message) {
                        WeLog.d(TAG, message);
                    }
                });
        projectProcessor.setContext(this);
        projectProcessor.getFromCache();

        //让SplashActivity在3500毫秒后展示Main Activity
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, CommonMainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 3500);
    }

    /**
     * 更新图片，尝试去下载图片，缓存一份到本地
     */
    private void download() {

        List<Advertisement> advertisementList = DaoHelper.getInstance().getSession()
                .getAdvertisementDao().queryBuilder().list();

        //判断对应数据的图片是否被缓存了，没有缓存，就开启一个新的线程进行缓存
        if (advertisementList != null && advertisementList.size() > 0) {
            for (Advertisement advertisementModel : advertisementList) {
                // Each ad whose image has no cached file gets its own DownloadAsyncTask; images
                // that are already cached are skipped.
                if (mCache.file(advertisementModel.getAd_image()) == null) {
                    DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(advertisementModel
                            .getAd_image(), mCache.fileNotNull(advertisementModel.getAd_image()));
                    downloadAsyncTask.execute();
                }
            }
        }
    }
}
