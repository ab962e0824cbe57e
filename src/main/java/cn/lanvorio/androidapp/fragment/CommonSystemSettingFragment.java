/*
 * Builds the system settings screen with two actions. "Check update" shows a blocking progress
 * dialog and asks SystemSettingProcessor to compare the current version. The processor then calls
 * exactly one of the three ISystemSettingCallback methods, and each of them dismisses the dialog.
 * "Feedback" opens FeedbackActivity.
 */
package cn.lanvorio.androidapp.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.activity.FeedbackActivity;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.processor.fragment.SystemSettingProcessor;
import cn.lanvorio.androidapp.ui.AppConfirmUpdateDialog;

/**
 * 系统设置实现类
 */
public class CommonSystemSettingFragment extends BaseFragment implements View.OnClickListener, SystemSettingProcessor.ISystemSettingCallback {

    private static final String TAG = CommonSystemSettingFragment.class.getSimpleName();

    // 系统设置Processor
    private SystemSettingProcessor mSystemSettingProcessor;

    // 检查更新视图id
    private int mCheckUpdateId;

    // 检查更新视图
    protected TextView mCheckUpdate;

    // 意见反馈视图id
    private int mFeedbackId;

    // 意见反馈视图
    private TextView mFeedback;

    // 加载框
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSystemSettingProcessor = new SystemSettingProcessor(this);
        // The layout and view ids are looked up by name at runtime. getIdentifier returns 0 when
        // the name is missing. In that case neither initFragment nor initView runs, mContent stays
        // null, and the screen is empty.
        int id = getResources().getIdentifier("fragment_system_setting", "layout", AppInfo.PACKAGE_NAME);
        if (id > 0) {
            initFragment(mSystemSettingProcessor, id);
            initView();
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // The resolved ids are stored in fields because onClick compares the clicked view's id
        // against them.
        mCheckUpdateId = getResources().getIdentifier("fragment_system_setting_check_update_tv", "id", AppInfo.PACKAGE_NAME);
        mCheckUpdate = (TextView) mContent.findViewById(mCheckUpdateId);
        mCheckUpdate.setOnClickListener(this);

        mFeedbackId = getResources().getIdentifier("fragment_system_setting_feedback_tv", "id", AppInfo.PACKAGE_NAME);
        mFeedback = (TextView) mContent.findViewById(mFeedbackId);
        mFeedback.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the processor release its resources when the fragment is destroyed.
        mSystemSettingProcessor.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == mCheckUpdateId) {
            // An indeterminate dialog that cannot be cancelled, so the user waits until a
            // processor callback dismisses it.
            mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.common_loading_message), true, false);
            mSystemSettingProcessor.checkUpdate(AppInfo.VERSION_NAME);
        } else if (id == mFeedbackId) {
            startActivity(new Intent(getActivity(), FeedbackActivity.class));
        }
    }

    @Override
    public void onUpdateNeeded(String url, String content) {
        // Dismisses the dialog opened in onClick, then lets the user confirm downloading from the
        // given url.
        mProgressDialog.dismiss();
        new AppConfirmUpdateDialog(getActivity()).alert(url, content);
    }

    @Override
    public void onUpdateNotNeeded() {
        mProgressDialog.dismiss();
        ToastHelper.toast(getActivity(), R.string.fragment_system_setting_no_update_need_toast);
    }

    @Override
    public void onCheckUpdateError(String error) {
        mProgressDialog.dismiss();
        ToastHelper.toast(getActivity(), error);
    }
}
