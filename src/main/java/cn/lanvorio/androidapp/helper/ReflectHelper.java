/*
 * Reaches classes by their names at runtime. It resolves the control and main activity classes,
 * calls getInstance and then initialize, show or dismiss on ProjectUnderNotificationHelper, and
 * reads the DEBUG flag of the app's BuildConfig. Each lookup failure is printed and swallowed,
 * which gives null for a class, no call for the notification helper and false for the debug flag.
 */
package cn.lanvorio.androidapp.helper;

import android.app.Activity;
import android.content.Context;

import cn.lanvorio.androidapp.AppInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectHelper {

    private static ReflectHelper instance;

    private static final String TAG = ReflectHelper.class.getSimpleName();

    private ReflectHelper() {
    }

    /**
     * The lock makes creation happen once, even when threads race on the first call.
     */
    public static ReflectHelper getInstance() {
        synchronized (ReflectHelper.class) {
            if (instance == null) {
                instance = new ReflectHelper();
            }
        }
        return instance;
    }

    public Class<Activity> getControlActivityClass() {
        return getActivityClassByName("cn.lanvorio.androidapp.activity.ControlActivity");
    }

    public Class<Activity> getMainActivityClass() {
        return getActivityClassByName("cn.lanvorio.androidapp.activity.CommonMainActivity");
    }


    /**
     * Returns null when no class has that name. The cast is unchecked, so a class that is not an
     * Activity is returned as it is.
     */
    public Class<Activity> getActivityClassByName(String activityClassName) {
        Class<Activity> clazz = null;
        try {
            clazz = (Class<Activity>) Class.forName(activityClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return clazz;
    }

    public void doMethodProjectUnderNotificationHelper(boolean show) {
        try {

            Class<?> clazz = Class.forName("cn.lanvorio.androidapp.helper.ProjectUnderNotificationHelper");

            if (clazz != null) {
                Method getInstanceMethod = clazz.getMethod("getInstance");

                // getInstance is static, so the object passed to invoke is ignored and the result
                // is the helper's singleton.
                Object instance = getInstanceMethod.invoke(clazz);

                Method doMethod;
                // show posts the notification and dismiss cancels it; both are looked up as
                // methods without parameters.
                if (show) {
                    doMethod = clazz.getMethod("show");
                } else {
                    doMethod = clazz.getMethod("dismiss");
                }
                doMethod.invoke(clazz.cast(instance));
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    public void initializeProjectUnderNotificationHelper(Context context) {
        try {

            Class<?> clazz = Class.forName("cn.lanvorio.androidapp.helper.ProjectUnderNotificationHelper");

            if (clazz != null) {
                Method getInstanceMethod = clazz.getMethod("getInstance");

                Object instance = getInstanceMethod.invoke(clazz);

                // Looked up with a Context parameter type so it matches initialize(Context).
                Method initialize = clazz.getMethod("initialize", Context.class);


                initialize.invoke(clazz.cast(instance), context);
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    public boolean getDebugInfo() {
        boolean isDebug = false;

        try {
            // The class name is built from AppInfo.PACKAGE_NAME. If no BuildConfig exists in that
            // package, the lookup fails and false comes back.
            Class<?> clazz = Class.forName(AppInfo.PACKAGE_NAME + ".BuildConfig");

            Field isDebugField = clazz.getField("DEBUG");

            // DEBUG is a static field, so the argument passed to getBoolean is ignored.
            isDebug = isDebugField.getBoolean(clazz);

            WeLog.i(TAG, "IS DEBUG = " + isDebug);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return isDebug;
    }

}
