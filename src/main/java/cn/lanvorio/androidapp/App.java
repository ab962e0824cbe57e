/*
 * Application entry point: runs the shared startup in CommonApp first, then sets up crash
 * handling, the WeChat handler and the two Bluetooth singletons with this application context.
 */
package cn.lanvorio.androidapp;

import cn.lanvorio.androidapp.ble.BluetoothHelper;
import cn.lanvorio.androidapp.ble.MobileBluetoothManager;
import cn.lanvorio.androidapp.crash.CrashHandler;
import cn.lanvorio.androidapp.mobile.wxapi.WXHandler;

public class App extends CommonApp {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init();
        WXHandler.init(this);
        MobileBluetoothManager.getInstance().initialize(this);
        BluetoothHelper.getInstance().initialize(this);
    }

}
