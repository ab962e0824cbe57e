/*
 * Runs a two-stage app update: alert shows a non-cancelable confirmation dialog built separately
 * from this instance, and this object is the click listener for both that dialog and the progress
 * dialog. A positive click opens the progress dialog and starts a DownloadAsyncTask that writes
 * the package to external storage. The task's listener drives the progress bar and, when it
 * finishes, either opens the system installer or runs a shell install, depending on AppInfo.
 * mIsSecond tells the two dialogs' negative buttons apart; only the progress dialog's negative
 * button cancels the task and deletes the partial file.
 */
package cn.lanvorio.androidapp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

import cn.lanvorio.androidapp.AppConfig;
import cn.lanvorio.androidapp.AppInfo;
import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.helper.ShellHelper;
import cn.lanvorio.androidapp.helper.TextHelper;
import cn.lanvorio.androidapp.helper.ToastHelper;
import cn.lanvorio.androidapp.helper.WeLog;
import cn.lanvorio.androidapp.task.DownloadAsyncTask;

import java.io.File;

/**
 * 应用程序升级确认对话框
 */
public class AppConfirmUpdateDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private static final String TAG = AppConfirmUpdateDialog.class.getSimpleName();

    /**
     * Created in download() and cancelled when the progress dialog's negative button is pressed.
     */
    private DownloadAsyncTask mTask;
    /**
     * Progress dialog, dismissed by onFinished whether the download succeeded or failed.
     */
    private AlertDialog mSecondDialog;
    private ProgressBar mProgressBar;

    private File mTargetFile;

    private String mUpdateAppUrl;

    private String mTitle;
    private String mSecondTitle;
    private String mPositiveButtonText;
    private String mNegativeButtonText;

    /**
     * Set to true on the first positive click and never reset in this class, so every later
     * negative click is treated as a cancel of the download.
     */
    private boolean mIsSecond;


    public AppConfirmUpdateDialog(Context context) {
        this(context, R.style.AppTheme_AlertDialog);
    }


    public AppConfirmUpdateDialog(Context context, int theme) {
        super(context, theme);
        initialize();
    }


    /**
     * Button and title texts are read from resources once here and reused by both dialogs.
     */
    private void initialize() {
        mTitle = getContext().getResources().getString(R.string.dialog_app_update_title);
        mSecondTitle = getContext().getResources().getString(R.string.dialog_app_update_second_title);
        mPositiveButtonText = getContext().getResources().getString(R.string.dialog_app_update_positive_button_text);
        mNegativeButtonText = getContext().getResources().getString(R.string.dialog_app_update_negative_button_text);
    }


    /**
     * 展示一个确认对话框
     *
     * @param appUrl  安装包所在的网络路径
     * @param message 纯文本字符串，显示应用的版本、大小等信息
     */
    public void alert(String appUrl, String message) {
        // Kept for download(), which runs later, on the positive click.
        this.mUpdateAppUrl = appUrl;
        // setCancelable(false) means back or outside touches cannot close it, so the user must
        // choose a button.
        new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialog)
                .setTitle(mTitle)
                .setMessage(message)
                .setNegativeButton(mNegativeButtonText, this)
                .setPositiveButton(mPositiveButtonText, this)
                .setCancelable(false)
                .show();
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both dialogs route their button clicks here; which is one of the DialogInterface button
        // constants.
        switch (which) {
            case BUTTON_NEGATIVE:
                // On the first dialog a negative click only closes it, because nothing has been
                // started yet.
                if (mIsSecond) {
                    if (mTask != null) {
                        // Passing true lets the task's running thread be interrupted.
                        mTask.cancel(true);
                    }
                    // Removes the incomplete package so none is left in the download folder.
                    if (mTargetFile != null && mTargetFile.exists()) {
                        mTargetFile.delete();
                    }
                }
                break;
            case BUTTON_POSITIVE: {
                mIsSecond = true;
                View view = getLayoutInflater().inflate(R.layout.view_dialog_app_update, null);
                mProgressBar = (ProgressBar) view.findViewById(R.id.view_dialog_update_progressbar);
                mSecondDialog = new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialog)
                        .setTitle(mSecondTitle)
                        .setView(view)
                        .setNegativeButton(mNegativeButtonText, this)
                        .setCancelable(false)
                        .show();
                // Started only after the progress dialog is shown, so mProgressBar is set before
                // any progress callback reads it.
                download();
            }
            break;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog; the first
     * content-length report switches the bar from indeterminate to a real range.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mProgressBar.setIndeterminate(false);
        }
    };

    private void download() {
        // With an empty URL nothing is downloaded and the progress dialog stays open until its
        // negative button is pressed.
        if (!TextHelper.isEmpty(this.mUpdateAppUrl)) {
            // The target becomes external storage root / download folder / lanvorio.apk; mkdirs
            // also creates any missing parent folders.
            File dir = new File(Environment.getExternalStorageDirectory(), AppConfig.Client.EXTERNAL_STORAGE_DOWNLOAD_FOLDER_NAME);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            this.mTargetFile = new File(dir, "lanvorio.apk");
            this.mTask = new DownloadAsyncTask(this.mUpdateAppUrl,
                    this.mTargetFile,
                    new DownloadAsyncTask.IDownloadListener() {
                        @Override
                        public void onProgressUpdate(int max, int completeSize) {
                            if (mProgressBar != null) {
                                mProgressBar.setMax(max);
                            }
                            mProgressBar.setProgress(completeSize);
                        }

                        @Override
                        public void onFinished(boolean result) {
                            mSecondDialog.dismiss();
                            if (mTargetFile != null && result) {
                                WeLog.d(TAG, "file = " + mTargetFile.getAbsolutePath());
                                // The ACTION_VIEW intent with the package MIME type opens the
                                // system installer; FLAG_ACTIVITY_NEW_TASK lets it start from the
                                // dialog's context.
                                if (AppInfo.isAndroid()) {
                                    Intent i = new Intent();
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.setAction(Intent.ACTION_VIEW);
                                    i.setDataAndType(Uri.fromFile(mTargetFile), "application/vnd.android.package-archive");

                                    getContext().startActivity(i);
                                } else if (AppInfo.isFrame()) {
                                    // The -r option of pm install replaces the installed app while
                                    // keeping its data.
                                    String[] command = {"pm install -r " + mTargetFile.getAbsolutePath()};
                                    ShellHelper.CommandResult r = ShellHelper.execCommand(command, false);
                                    WeLog.i(TAG, mTargetFile.getAbsolutePath());
                                    WeLog.i(TAG, r.errorMsg + "  " + r.successMsg);
                                }
                            } else {
                                // Reached when the task reports failure or no target file was set.
                                ToastHelper.toast(getContext(), R.string.download_update_app_error);
                            }
                        }

                        @Override
                        public void onGetContentLength(int length) {
                            // The length itself is ignored; the handler message only ends the
                            // indeterminate state on the handler's thread.
                            mHandler.obtainMessage().sendToTarget();
                        }
                    });
            this.mTask.execute();
        }
    }
}
