/*
 * Settings screen that extends CommonSystemSettingFragment with three more entries: offline cache,
 * about, and app-store rating. onCreate lets the base class run first, then finds the three
 * TextViews in mContent and makes this fragment their click listener. onClick passes every click
 * to the base class before handling these ids. The ids come from the mobile package's R, while the
 * toast string is taken from the main package's R.
 */
package cn.lanvorio.androidapp.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.activity.AboutActivity;
import cn.lanvorio.androidapp.activity.OfflineCacheActivity;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.mobile.R;

/**
 * @description 系统设置界面
 */
public class SystemSettingFragment extends CommonSystemSettingFragment
{
    private static final String TAG=SystemSettingFragment.class.getSimpleName();

    /**
     * 控件
     */
    private TextView mOfflineCache,mAbout,mRate;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initView();
    }


    //初始化控件
    private void initView()
    {
        mRate=(TextView)mContent.findViewById(R.id.fragment_system_setting_rate_tv);
        mRate.setOnClickListener(this);

        mOfflineCache=(TextView)mContent.findViewById(R.id.fragment_system_setting_offline_cache_tv);
        mOfflineCache.setOnClickListener(this);

        mAbout=(TextView)mContent.findViewById(R.id.fragment_system_setting_about_tv);
        mAbout.setOnClickListener(this);
    }


    @Override
    public void onClick(View v)
    {
        // The base class sees every click first, including the three handled below.
        super.onClick(v);

        switch (v.getId())
        {
            case R.id.fragment_system_setting_offline_cache_tv:
                //跳转到离线缓存界面
                startActivity(new Intent(getActivity(), OfflineCacheActivity.class));
                break;
            case R.id.fragment_system_setting_about_tv:
                //跳转到关于我们界面
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.fragment_system_setting_rate_tv:
                //打开应用商店评分
                Uri uri = Uri.parse("market://details?id="+ AppInfo.PACKAGE_NAME);
                Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // startActivity throws when no app can handle the market URI. Any exception is
                // caught, shows a toast and prints its trace, and no screen opens.
                try
                {
                    startActivity(rateIntent);
                }
                catch (Exception ex)
                {
                    ToastHelper.toast(getActivity(),cn.lanvorio.androidapp.R.string.fragment_system_setting_no_app_store_toast);
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
