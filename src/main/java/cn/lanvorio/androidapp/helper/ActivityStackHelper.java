/*
 * Reports the simple class name of the activity on top of the running task. It uses the static
 * context, which initialize must set before getTopActivity is first called.
 */
package cn.lanvorio.androidapp.helper;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ActivityStackHelper {

    private static ActivityStackHelper instance;

    private static Context mContext;

    private ActivityStackHelper() {
    }

    public static ActivityStackHelper getInstance() {
        if (instance == null) {
            instance = new ActivityStackHelper();
        }
        return instance;
    }

    public static void initialize(Context context){
        mContext = context;
    }

    public String getTopActivity(){
        String result = null;
        ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);

        if(runningTaskInfos != null && !runningTaskInfos.isEmpty()){
            // Only the most recent task is asked for. Its short name, such as
            // ".activity.ControlActivity", is cut after the last dot to "ControlActivity". Null
            // comes back when no task is reported or the name is empty.
            String shortClassName = runningTaskInfos.get(0).topActivity.getShortClassName();

            if(!TextHelper.isEmpty(shortClassName))
                result = shortClassName.substring(shortClassName.lastIndexOf(".") + 1);
        }
        return result;
    }
}
