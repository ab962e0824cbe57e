/*
 * Translates numeric result codes and request failures into display text. initialize must run
 * first: it fills a static SparseArray from the given Context's string resources, and every lookup
 * reads that array. getErrMsg(int) returns the registered text or "ErrorCode: n". The Throwable
 * overloads unwrap a RetrofitError to its cause and sort it into network, JSON-parse or unknown.
 * The d overloads log a message plus a URL through WeLog.
 */
package cn.lanvorio.androidapp.data;

import android.content.Context;
import android.util.SparseArray;

import cn.lanvorio.androidapp.R;
import cn.lanvorio.androidapp.helper.WeLog;

import com.google.gson.JsonParseException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit.RetrofitError;

/**
 * 错误
 */
public class Error {

    private static final String TAG = Error.class.getSimpleName();

    private static Context mContext;

    public static final int SUCCESS = 0;

    /**
     * getErrMsg(Throwable) reads the texts for NETWORK_ERROR and UNKNOWN_ERROR from the map, but
     * it formats JSON_PARSE_ERROR directly.
     */
    public static final int NETWORK_ERROR = -10000;

    public static final int CLIENT_LOGIN_ERROR = -10001;

    public static final int UNKNOWN_ERROR = -100001;

    public static final int JSON_PARSE_ERROR = -20000;

    // common
    public static final int NO_ENOUGH_WAIT_TIME = 110203;

    // verified code
    public static final int INVALID_CODE = 110205;
    public static final int CODE_TIMEOUT = 110206;

    // register
    public static final int USER_EXIST = 110303;
    public static final int INVALID_USER_NAME = 110201;

    // reset password
    public static final int INVALID_EMAIL = 110308;

    // login
    public static final int PWD_ERROR = 110304;
    public static final int LOGIN_ERROR = 110305;
    public static final int EMPTY_USER_NAME = 110306;
    public static final int INVALID_AUTHCODE = 110307;
    public static final int USER_NOT_EXIST = 110310;
    public static final int USER_BEEN_BOUND = 110313;

    // sms or voice
    public static final int SMS_SEND_ERROR = 110901;

    // change password
    public static final int DIFF_PWD = 110301;
    public static final int EMPTY_PWD = 110302;
    public static final int EMPTY_NEW_PWD = 110309;

    /**
     * Some codes never get a map entry: NO_AD, INVALID_EMAIL, INVALID_POST, EMPTY_PROJECT and
     * JSON_PARSE_ERROR. So getErrMsg(110101) returns "ErrorCode: 110101".
     */
    public static final int NO_AD = 110101;

    public static final int FILE_TYPE_NOT_ALLOW = 110311;

    public static final int FILE_UPLOAD_FAILD = 110312;

    //用户反馈
    public static final int EMPTY_ADVICE = 110601;

    //发布
    public static final int INVALID_POST = 110501;
    public static final int EMPTY_PROJECT = 110401;

    //更新资料
    public static final int NO_BIND_USER_TEL = 110208;


    /**
     * Empty until initialize runs. put replaces an existing key, so a second initialize reloads
     * the same entries from the new Context.
     */
    private static SparseArray<String> mErrorMap = new SparseArray<String>();

    public static void initialize(Context context) {

        // Texts are read once from the passed Context's resources, so after a later language
        // change the old texts stay until initialize runs again.
        mErrorMap.put(SUCCESS,                      getString(R.string.error_success, context));
        mErrorMap.put(NETWORK_ERROR,                getString(R.string.error_network, context));
        mErrorMap.put(CLIENT_LOGIN_ERROR,           getString(R.string.error_client_login, context));
        mErrorMap.put(UNKNOWN_ERROR,                getString(R.string.error_unknown, context));

        //common
        mErrorMap.put(NO_ENOUGH_WAIT_TIME,          getString(R.string.error_no_enough_wait_time, context));

        //code
        mErrorMap.put(INVALID_CODE,                 getString(R.string.error_invalid_code, context));

        //reset pwd
        mErrorMap.put(DIFF_PWD,                     getString(R.string.error_diff_pwd, context));
        mErrorMap.put(EMPTY_PWD,                    getString(R.string.error_empty_pwd, context));

        //register
        mErrorMap.put(USER_EXIST,                   getString(R.string.error_user_exit, context));

        //binduser
        mErrorMap.put(USER_BEEN_BOUND,              getString(R.string.error_user_been_bound, context));

        //login
        mErrorMap.put(PWD_ERROR,                    getString(R.string.error_pwd, context));
        mErrorMap.put(LOGIN_ERROR,                  getString(R.string.error_login, context));
        mErrorMap.put(EMPTY_USER_NAME,              getString(R.string.error_empty_user_name, context));
        mErrorMap.put(INVALID_AUTHCODE,             getString(R.string.error_invalid_authcode, context));

        //sms or voice
        mErrorMap.put(SMS_SEND_ERROR,               getString(R.string.error_sms_send, context));

        //invalid code
        mErrorMap.put(CODE_TIMEOUT,                 getString(R.string.error_code_timeout, context));
        mErrorMap.put(INVALID_USER_NAME,            getString(R.string.error_invalid_user_name, context));
        mErrorMap.put(EMPTY_NEW_PWD,                getString(R.string.error_new_pwd, context));
        mErrorMap.put(USER_NOT_EXIST,               getString(R.string.error_user_not_exist, context));

        mErrorMap.put(FILE_TYPE_NOT_ALLOW,          getString(R.string.error_file_type_not_allow, context));
        mErrorMap.put(FILE_UPLOAD_FAILD,            getString(R.string.error_file_upload_faild, context));

        //用户反馈
        mErrorMap.put(EMPTY_ADVICE,                 getString(R.string.error_empty_advice, context));

        mErrorMap.put(NO_BIND_USER_TEL,             getString(R.string.error_no_bind_user_tel, context));

        mContext = context;
    }

    /**
     * A resource id missing from the resources makes getString throw, which stops initialize
     * part-way.
     */
    private static String getString(final int value, Context context) {
        return context.getResources().getString(value);
    }

    /**
     * A registered code yields its text and anything else the fallback, e.g. 42 gives "ErrorCode:
     * 42". Before initialize, even SUCCESS gives "ErrorCode: 0".
     */
    public static String getErrMsg(int errCode) {
        return mErrorMap.get(errCode) != null ?
                mErrorMap.get(errCode) : "ErrorCode: " + errCode;
    }

    /**
     * Passes only the wrapped cause on, so a RetrofitError without a cause gets the UNKNOWN_ERROR
     * text.
     */
    public static String getErrMsg(RetrofitError error) {

        return getErrMsg(error.getCause());
    }

    /**
     * These branches read the map with no fallback, so before initialize they return null rather
     * than text.
     */
    public static String getErrMsg(final Throwable throwable) {

        if (throwable == null) {
            // 未知错误
            return mErrorMap.get(UNKNOWN_ERROR);
        }

        WeLog.e(TAG, throwable.getClass().toString());
        Throwable cause = null;

        // 导致 RetrofitError 对象的出错对象
        if (throwable.getClass().toString().equals(RetrofitError.class.toString())) {
            cause = throwable.getCause();
        } else {
            cause = throwable;
        }

        if (cause == null) {
            // 未知错误
            return mErrorMap.get(UNKNOWN_ERROR);
        }

        // 无网络连接
        if (cause instanceof ConnectException
                || cause instanceof UnknownHostException
                || cause instanceof SocketTimeoutException) {

            // A refused connection, a failed host lookup and a socket timeout share one message.
            // Other exception types fall through to unknown.
            return mErrorMap.get(NETWORK_ERROR);
        }

        // JSON 解析错误
        if (cause instanceof JsonParseException) {

            // Built here because JSON_PARSE_ERROR has no map entry; the result is "ErrorCode:
            // -20000".
            return "ErrorCode: " + JSON_PARSE_ERROR;
        }

        // 未知错误
        return mErrorMap.get(UNKNOWN_ERROR);
    }

    /**
     * The RetrofitError overloads log the failure's message with its URL. The int overloads log
     * getErrMsg of the code with the URL passed in. All log at debug level under TAG or the given
     * tag.
     */
    public static void d(final RetrofitError error) {

        d(TAG, error);
    }

    public static void d(String tag, final RetrofitError error) {

        WeLog.d(tag, error.getMessage() + " with url = " + error.getUrl());
    }

    public static void d(int errorCode, String url) {

        d(TAG, errorCode, url);
    }

    public static void d(String tag, int errorCode, String url) {

        WeLog.d(tag, getErrMsg(errorCode) + " with url = " + url);
    }
}
