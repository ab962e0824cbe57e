package cn.lanvorio.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lanvorio.androidapp.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on its host (Robolectric), as a phone's launcher would: the Application is created,
 * the launcher activity starts, time passes, and every activity the app starts is started in turn.
 * Prints the screen that is up (title and visible texts) and writes its screenshot.
 * Not a test: run it with `mvn -o -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false`
 * (-Dapp.seconds=N: how long the app runs, 5 by default; -Dapp.screen=FILE: the PNG, default
 * target/app-screen.png; -Dapp.device=true: the stand-in BLE device is on).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        cn.lanvorio.stub.server.StubServer.shared();
        if (Boolean.getBoolean("app.device")) {
            // -Dapp.device=true: the stand-in therapy device (stubs/device) is switched on beside the
            // phone, and the phone's Bluetooth is on
            cn.lanvorio.stub.device.StubDevice.install();
            shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Activity activity = controller.get();
        System.out.println("Started " + activity.getClass().getSimpleName());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 5L);
        while (System.currentTimeMillis() < end) {
            // the device's clock: 100 ms of looper time per 100 ms of real time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                controller.pause().stop();
                if (activity.isFinishing()) {
                    controller.destroy();
                }
                controller = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                activity = controller.get();
                System.out.println("Started " + activity.getClass().getSimpleName());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + "  title: " + title);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("app.screen", "target/app-screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // texts on screen only: not those of a pager's pages beside the one shown
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
