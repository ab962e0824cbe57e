/*
 * Home screen with the user's portrait and three buttons leading to control, projects and the
 * user's own page. onCreate picks one of two layouts using AppInfo.isFrame or isAndroid, looks up
 * the widgets and makes this fragment their click listener. onResume refreshes the portrait each
 * time the fragment comes back. The portrait and mine buttons send a user who is not logged in to
 * the login screen. The control button first reads a stored project id from preferences and may
 * show a toast instead of opening the control screen.
 */
package cn.lanvorio.androidapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.LoginActivity;
import cn.lanvorio.androidapp.activity.MineActivity;
import cn.lanvorio.androidapp.activity.PersonalSettingActivity;
import cn.lanvorio.androidapp.activity.PhysiotherapyProjectActivity;
import cn.lanvorio.androidapp.dao.DaoHelper;
import cn.lanvorio.androidapp.dao.ProjectDao;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.model.Project;
import cn.lanvorio.androidapp.helper.ReflectHelper;
import cn.lanvorio.androidapp.helper.SharedPreferencesHelper;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.UserHelper;
import cn.lanvorio.androidapp.helper.WeLog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * @description 治疗页面
 */
public class PhysiotherapyCenterFragment extends BaseFragment implements View.OnClickListener
{
    private static final String TAG=PhysiotherapyCenterFragment.class.getSimpleName();

    /**
     * 控件
     */
    private ImageView mPortionView;//头像
    private ImageButton mControlBtn,mProjectBtn,mMineBtn;

    //避免重复设置头像而留
    private String mLastHead;

    /**
     * Used only by goControlActivity, which reads the CURRENT_UNDER_PROJECT_ID key from it.
     */
    private SharedPreferencesHelper mSharedPreferencesHelper;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(AppInfo.isFrame())
        {
            // No processor is passed for either layout; this fragment only navigates and reads
            // local state.
            initFragment(null,R.layout.fragment_frame_physiotherapy_center);
        }
        else if(AppInfo.isAndroid())
        {
            initFragment(null,R.layout.fragment_mobile_physiotherapy_center);
        }

        initializeView();

        // The preferences file is opened under a fixed name that the stored project id key lives
        // in.
        mSharedPreferencesHelper=new SharedPreferencesHelper(getActivity(),"LANVORIO");
    }


    /**
     * 刷新个人头像
     */
    private void setPortion()
    {
        // These options show the default portrait while a remote image loads. They are built on
        // every call, even in the branches that display the default drawable directly.
        DisplayImageOptions options=new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.common_default_portion) //设置图片在下载期间显示的图片
                .build();

        // The current user's head path is compared with mLastHead so that returning to this screen
        // does not reload an unchanged portrait. If the path is the same URL as last time, nothing
        // is displayed; if it changed, the new image is loaded and remembered.
        if(UserHelper.getInstance().isLoginCorrect())
        {
            //已经登录
            //设置成头像
            //比较上次的头像路径和当前最新的头像路径是否相同，来决定是否重新加载头像，
            //避免重复加载同一个头像
            String head=WehealDataCenter.getInstance().getCurrentUser().getUser_head();
            // An empty head path falls through to the default image, which forgets the last
            // portrait so that it is loaded again when it comes back.
            if(!TextHelper.isEmpty(head))
            {
                if(!head.equals(mLastHead))
                {
                    // Runs only when the path differs from the one last displayed, and mLastHead
                    // is updated right after so the next onResume skips it.
                    ImageLoader.getInstance().displayImage(WehealDataCenter.getInstance().getCurrentUser().getUser_head(),mPortionView,options);
                    mLastHead=head;
                }
            }
            else
            {
                ImageLoader.getInstance().displayImage("drawable://"+R.drawable.common_default_portion,mPortionView,options);
                mLastHead=null;
            }
        }
        else
        {
            // When logged out, the default drawable is shown through ImageLoader and mLastHead is
            // cleared. After the next login the portrait loads even if its path has not changed.
            ImageLoader.getInstance().displayImage("drawable://"+R.drawable.common_default_portion,mPortionView,options);
            mLastHead=null;
        }
    }


    //初始化控件
    private void initializeView()
    {
        // initializeView reads mContent, so it runs after initFragment in onCreate.
        mPortionView=(ImageView)mContent.findViewById(R.id.fragment_physiotherapy_center_portion_iv);
        mPortionView.setOnClickListener(this);

        mControlBtn=(ImageButton) mContent.findViewById(R.id.fragment_physiotherapy_center_control_btn);
        mControlBtn.setOnClickListener(this);

        mProjectBtn=(ImageButton) mContent.findViewById(R.id.fragment_physiotherapy_center_project_btn);
        mProjectBtn.setOnClickListener(this);

        mMineBtn=(ImageButton)mContent.findViewById(R.id.fragment_physiotherapy_center_mine_btn);
        mMineBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v)
    {
        int id=v.getId();
        // The portrait and mine branches check login first; the control and project branches open
        // without any check.
        if(id==R.id.fragment_physiotherapy_center_portion_iv)
        {
            if(!UserHelper.getInstance().isLoginCorrect())
            {
                //没有登录跳转到登录
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
            else
            {
                //已经登录
                //进入个人设置页面
                startActivity(new Intent(getActivity(), PersonalSettingActivity.class));
            }
        }
        else if(id==R.id.fragment_physiotherapy_center_control_btn)
        {
            //进入控制界面
            goControlActivity();
        }
        else if(id==R.id.fragment_physiotherapy_center_project_btn)
        {
            //进入治疗页面
            startActivity(new Intent(getActivity(), PhysiotherapyProjectActivity.class));
        }
        else if(id==R.id.fragment_physiotherapy_center_mine_btn)
        {
            //进入我的页面
            if(!UserHelper.getInstance().isLoginCorrect())
            {
                //没有登录跳转到登录
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
            else
            {
                //已经登录
                startActivity(new Intent(getActivity(), MineActivity.class));
            }
        }
    }


    /**
     * 跳转到控制界面
     * 注：SharedPreferencesHelper中存的是Long型，-2L表示没有存过值，-1L表示不在项目下
     */
    private void goControlActivity()
    {
        // -2L comes back as the default when the key was never stored. Example: a stored 7 looks
        // up project 7 and, if it is found, only shows a toast naming it. A stored -1, or no
        // stored value, opens the control screen.
        long id=mSharedPreferencesHelper.getLong("CURRENT_UNDER_PROJECT_ID",-2L);
        if(id!=-2L)
        {
            if(id!=-1L)
            {
                //正在某个项目下
                //在数据库中查找指定id的项目
                Project project=DaoHelper.getInstance().getSession().getProjectDao().queryBuilder()
                        .where(ProjectDao.Properties.Project_id.eq(id)).unique();
                // If the id matches no project in the database, nothing happens: no toast and no
                // navigation. The toast text is the project name followed by a fixed suffix.
                if(project!=null)
                {
                    //显示当前项目正在进行
                    ToastHelper.toast(getActivity(),project.getProject_name()+"\u6b63\u5728\u884c\u8fdb\u4e2d...");
                }
            }
            else
            {
                //不在项目下
                //进入控制界面
                startActivity(new Intent(getActivity(), ReflectHelper.getInstance().getControlActivityClass()));
            }
        }
        else
        {
            //没有存过值
            //进入控制界面
            startActivity(new Intent(getActivity(), ReflectHelper.getInstance().getControlActivityClass()));
        }
    }


    @Override
    public void onResume()
    {
        // setPortion runs on every resume, so a login or portrait change made on another screen is
        // shown when the user returns.
        super.onResume();
        WeLog.d(TAG,"onResume");

        //设置个人头像
        setPortion();
    }
}
