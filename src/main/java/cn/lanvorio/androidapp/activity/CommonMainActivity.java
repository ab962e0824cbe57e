/*
 * The main tabbed screen: four bottom tab TextViews switch a ViewPager of four fragments, and the
 * last fragment is created from its class name by reflection. On each page change the action bar
 * shows either the page title or, for page 1, a custom tab layout linked to the knowledge
 * fragment's pager, and the tab icons switch between their focus and normal drawables. onCreate
 * restores the logged-in user from JSON in preferences, registers connectivity and shutdown
 * receivers, starts MainMobileProcessor and checks for an app update; onDestroy unregisters the
 * receivers and shuts the processor down. Back must be pressed twice within 1.5 seconds to exit.
 */
package cn.lanvorio.androidapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.lanvorio.androidapp.AppConfig;
import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.adapter.MainFragmentPageAdapter;
import cn.lanvorio.androidapp.data.Error;
import cn.lanvorio.androidapp.data.WehealDataCenter;
import cn.lanvorio.androidapp.data.WehealDataService;
import cn.lanvorio.androidapp.data.model.AppUpdate;
import cn.lanvorio.androidapp.data.model.BaseModel;
import cn.lanvorio.androidapp.data.model.User;
import cn.lanvorio.androidapp.fragment.KnowledgeFragment;
import cn.lanvorio.androidapp.fragment.PhysiotherapyCenterFragment;
import cn.lanvorio.androidapp.fragment.QuestionFragment;
import cn.lanvorio.androidapp.helper.NetworkHelper;
import cn.lanvorio.androidapp.helper.ReflectHelper;
import cn.lanvorio.androidapp.helper.SharedPreferencesHelper;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.VersionHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.processor.activity.MainMobileProcessor;
import cn.lanvorio.androidapp.receiver.NetConnectReceiver;
import cn.lanvorio.androidapp.ui.AppConfirmUpdateDialog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommonMainActivity extends BaseActivity {
    private final static String TAG = CommonMainActivity.class.getSimpleName();
    /**
     * The time in milliseconds within which a second back press closes the screen.
     */
    private static final int EXIT_DELAY_TIME = 1500;
    private static final String ACTION_CONNECT = "android.net.conn.CONNECTIVITY_CHANGE";
    private static final String CURRENT_POSITION_INSTANCE = "CURRENT_POSITION";
    protected SharedPreferencesHelper mSharedPreferencesHelper;
    private List<Fragment> mFragmentList;
    private TextView[] mTabs = new TextView[4];
    private ViewPager mViewPager;
    private MainFragmentPageAdapter mPageAdapter;
    private TabLayout mActionbarTabLayout;
    private KnowledgeFragment mKnowledgeFragment;
    private String mUpdateAppUrl;
    private NetConnectReceiver mNetConnectReceiver;
    private int mCurrentPosition;
    private boolean mFinishing;
    private MainMobileProcessor mMainMobileProcessor;
    /**
     * These three arrays are indexed by page position and run parallel to mTabs: titles,
     * unselected icons and selected icons.
     */
    private int[] mTitleIds = new int[] {
            R.string.title_fragment_physiotherapy_center,
            R.string.title_fragment_knowledge,
            R.string.title_fragment_social,
            R.string.title_fragment_setting
    };
    private int[] mDrawableNormalIds = new int[] {
            R.drawable.activity_main_tab_physiotherapy_center_normal,
            R.drawable.activity_main_tab_knowledge_normal,
            R.drawable.activity_main_tab_question_normal,
            R.drawable.activity_main_tab_system_setting_normal
    };
    private int[] mDrawableFocusIds = new int[]{
            R.drawable.activity_main_tab_physiotherapy_center_focus,
            R.drawable.activity_main_tab_knowledge_focus,
            R.drawable.activity_main_tab_question_focus,
            R.drawable.activity_main_tab_system_setting_focus
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity(R.string.title_fragment_physiotherapy_center, false, R.layout.activity_main);
        mSharedPreferencesHelper = new SharedPreferencesHelper(this, "LANVORIO");
        // The logged-in user is kept as Gson JSON; when it is missing or empty, no current user is
        // set here.
        String userInfo = mSharedPreferencesHelper.getString("USER_LOGIN");
        if (!TextHelper.isEmpty(userInfo)) {
            WehealDataCenter.getInstance().setCurrentUser(new Gson().fromJson(userInfo, User.class));
        }
        // initialize needs its order: views must exist before the tabs and listeners use them, and
        // the processor is set up before the update check starts.
        initialize();
    }

    private void initialize() {
        initializeViews();
        initializeTabs();
        setListener();
        setReceiver();
        mMainMobileProcessor = new MainMobileProcessor(this);
        mMainMobileProcessor.initialize();
        checkUpdate();
    }

    private void checkUpdate() {
        // With no network, no update request is made at all.
        if(NetworkHelper.isNetworkAvailable(this)){
            WehealDataService.getAppService().update(new Callback<BaseModel<AppUpdate>>() {
                @Override
                public void success(BaseModel<AppUpdate> model, Response response) {
                    Error.d(model.getErrorcode(), response.getUrl());
                    // A dialog is shown only for error code 0 with data whose version
                    // VersionHelper reports as newer, and only while the screen is still open.
                    if(model.getErrorcode() == Error.SUCCESS && !isFinishing()){
                        if(model.getData() != null && VersionHelper.isToUpdate(AppInfo.VERSION_NAME, model.getData().getApp_version())){
                            mUpdateAppUrl = model.getData().getApp_url();
                            new AppConfirmUpdateDialog(CommonMainActivity.this).alert(mUpdateAppUrl, model.getData().getApp_desc());
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed update request is only logged, and no dialog is shown.
                    Error.d(error);
                }
            });
        }
    }

    private void setReceiver() {
        mNetConnectReceiver = new NetConnectReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CONNECT);
        // Both receivers are unregistered in onDestroy.
        registerReceiver(mNetConnectReceiver, intentFilter);
        IntentFilter shutDown = new IntentFilter();
        shutDown.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(mShutDownReceiver, shutDown);
    }

    private void initializeViews() {
        mViewPager = (ViewPager) findViewById(R.id.activity_main_display_vp);
        mTabs[0] = (TextView) findViewById(R.id.activity_main_physiotherapy_tab);
        mTabs[1] = (TextView) findViewById(R.id.activity_main_knowledge_tab);
        mTabs[2] = (TextView) findViewById(R.id.activity_main_social_tab);
        mTabs[3] = (TextView) findViewById(R.id.activity_main_system_setting_tab);
    }

    private void initializeTabs() {
        mFragmentList = new ArrayList<>();
        mFragmentList.add(new PhysiotherapyCenterFragment());
        mKnowledgeFragment = new KnowledgeFragment();
        mFragmentList.add(mKnowledgeFragment);
        mFragmentList.add(new QuestionFragment());
        // The settings fragment is loaded by name; if loading fails, the stack trace is printed
        // and the list holds only three fragments.
        String systemSettingClassName = "cn.lanvorio.androidapp.fragment.SystemSettingFragment";
        try {
            @SuppressWarnings("unchecked")
            Class<Fragment> fragmentClass = (Class<Fragment>)Class.forName(systemSettingClassName);
            mFragmentList.add(fragmentClass.newInstance());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        mPageAdapter = new MainFragmentPageAdapter(getSupportFragmentManager(), mFragmentList);
        mViewPager.setAdapter(mPageAdapter);
        // The custom action bar view holds the tab layout; it is shown only while page 1 is
        // selected.
        View customActionbarView = getLayoutInflater().inflate(R.layout.view_actionbar_fragement_knowledge, null);
        getSupportActionBar().setCustomView(customActionbarView);
        mActionbarTabLayout = (TabLayout) getSupportActionBar().getCustomView().findViewById(R.id.view_actionbar_fragment_knowledge_tablayout);
    }

    private void setListener() {
        for (int i = 0; i < mTabs.length; i++) {
            // A final copy of the index, so each click listener keeps its own position.
            final int position = i;
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps to the page without smooth scrolling.
                    mViewPager.setCurrentItem(position, false);
                }
            });
        }
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
                if (position == 1) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                    // The tag acts as a once-only marker: setupWithViewPager runs on the first
                    // visit to page 1, and the pager is stored as the tag.
                    if (mActionbarTabLayout.getTag() == null) {
                        mActionbarTabLayout.setupWithViewPager(mKnowledgeFragment.getViewPager());
                        mActionbarTabLayout.setTag(mKnowledgeFragment.getViewPager());
                    }
                } else {
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                    getSupportActionBar().setTitle(mTitleIds[position]);
                }
                // Setting the icon on every tab clears the previous focus; bounds are set first
                // because setCompoundDrawables draws with the drawable's own bounds.
                for (int i = 0; i < mTabs.length; i++) {
                    if (i == position) {
                        Drawable focus = CommonMainActivity.this.getResources().getDrawable(mDrawableFocusIds[i]);
                        focus.setBounds(0, 0, focus.getMinimumWidth(), focus.getMinimumHeight());
                        mTabs[i].setCompoundDrawables(null, focus, null, null);
                    } else {
                        Drawable normal = CommonMainActivity.this.getResources().getDrawable(mDrawableNormalIds[i]);
                        normal.setBounds(0, 0, normal.getMinimumWidth(), normal.getMinimumHeight());
                        mTabs[i].setCompoundDrawables(null, normal, null, null);
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the selected page so that onRestoreInstanceState can read it back and onResume can
        // highlight that tab.
        outState.putInt(CURRENT_POSITION_INSTANCE, mCurrentPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mCurrentPosition = savedInstanceState.getInt(CURRENT_POSITION_INSTANCE);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Gives only the current tab its focus icon and leaves the other tabs' icons as they are.
        Drawable focus = CommonMainActivity.this.getResources().getDrawable(mDrawableFocusIds[mCurrentPosition]);
        focus.setBounds(0, 0, focus.getMinimumWidth(), focus.getMinimumHeight());
        mTabs[mCurrentPosition].setCompoundDrawables(null, focus, null, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WehealDataCenter.getInstance().onDestroy();
        // Resets the static message notification id counter to 1000.
        AppConfig.Client.MESSAGE_NOTIFY_ID = 1000;
        unregisterReceiver(mNetConnectReceiver);
        // Passes false to the same reflective helper that the control screen calls with true in
        // onPause.
        ReflectHelper.getInstance().doMethodProjectUnderNotificationHelper(false);
        unregisterReceiver(mShutDownReceiver);
        mMainMobileProcessor.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // The first back press shows a toast and sets the flag, which a delayed task clears after
        // 1500 ms; a second press within that time finishes the screen, and the event is consumed
        // either way.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(!mFinishing){
                mFinishing = true;
                ToastHelper.toast(this, R.string.activity_main_ensure_exit_toast);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFinishing = false;
                    }
                }, EXIT_DELAY_TIME);
            }else{
                finish();
            }
        }else{
            // Keys other than back get the default handling and its result.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * On device shutdown, clears the four running-session keys that the control screen writes.
     */
    private BroadcastReceiver mShutDownReceiver = new BroadcastReceiver() {
        // This receiver is created as a field initializer, so it already exists when setReceiver
        // registers it during onCreate.
        @Override
        public void onReceive(Context context, Intent intent) {
            WeLog.d(TAG, "关机");
            mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_ID");
            mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_TIME");
            mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_TEMP");
            mSharedPreferencesHelper.remove("CURRENT_UNDER_PROJECT_STATE");
        }
    };
}
