/*
 * Hosts the bottom-navigation main screen and keeps it tied to the login state. onCreate wires
 * EventBus, the view model and a caching fragment factory, starts data refreshes and requests
 * storage-related permissions. It also closes the screen after logout when the app store is not
 * logged in or the account-expired LiveData reports 401. A LoginEvent saying logged out does the
 * same. onResume re-shows the agreement popup until the agreement flag is set, and starts MQTT
 * each time the screen comes forward.
 */
package com.quavomex.brid.windows;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import org.quarira.sdk.util.LOG;
import com.zentenia.util.SharePrefsUtil;
import com.quavomex.brid.windows.device.DeviceFragment;
import com.quavomex.brid.windows.event.LoginEvent;
import com.quavomex.brid.windows.model.Account;
import com.quavomex.brid.windows.model.MqttInfo;
import com.quavomex.brid.windows.my.MyFragment;
import com.quavomex.brid.windows.popup.IPopClickListener;
import com.quavomex.brid.windows.popup.PermissionPopup;
import com.quavomex.brid.windows.remote.RemoteFragment;
import com.quavomex.brid.windows.util.Store;
import com.quavomex.brid.windows.util.ThemeUtils;
import com.quavomex.brid.windows.util.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lxj.xpopup.XPopup;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class MainActivity extends FragmentActivity {

    public static final String TAG = "MainActivity";

    private MainViewModel mainViewModel;
    private BottomNavigationView navView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        // Registered here and undone in onDestroy; onEventMainThread receives LoginEvents only
        // while registered.
        EventBus.getDefault().register(this);
        QMUIStatusBarHelper.translucent(this, 0);
        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);

        // The factory must be set before setContentView, because inflating the layout creates the
        // nav host and its menu fragments. The three listed classes are then cached, so switching
        // tabs reuses one instance of each.
        MenuFragmentFactory fragmentFactory = new MenuFragmentFactory(RemoteFragment.class, DeviceFragment.class, MyFragment.class);
        getSupportFragmentManager().setFragmentFactory(fragmentFactory);


        setContentView(R.layout.activity_main);
        navView = findViewById(R.id.nav_view);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        // Binds the bottom bar to the nav controller, so picking an item navigates and the
        // selected item follows the current destination.
        NavigationUI.setupWithNavController(navView, navController);

        // Starts the group-device and user-info refreshes through the shared data center.
        mainViewModel.init();
        // The empty callback means nothing is done with the version result here.
        mainViewModel.systemVersion(() -> {
        });

        // Already on the main thread, so this runs at once; a logged-out store shows a toast, logs
        // out and closes the screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!WRCApplication.getAppStore().isLogin()) {
                    Utils.showToast("请重新登录");
                    mainViewModel.logout();
                    finish();
                }
            }
        });

        requestPermissions();


        // Clears the stored UploadListUtil entry each time the main screen is created.
        Store.remove("UploadListUtil");
        // The observer is bound to this activity's lifecycle; only the code 401 triggers logout,
        // and other codes are ignored.
        WRCApplication.getInstance().getDataCenter().getAccountExpiredLiveData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String code) {
                if ("401".equals(code)) {
                    Utils.showToast("账号过期,请重新登录");
                    mainViewModel.logout();
                    finish();
                }
            }
        });

        // One state list is shared by icons and text, so both change color together when an item
        // is selected.
        ColorStateList navItemColors = ThemeUtils.createSelectedStateList(0xff666666, 0xff406af5);
        navView.setItemIconTintList(navItemColors);
        navView.setItemTextColor(navItemColors);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the popup returns after the app comes back until the
        // agreement flag is set.
        boolean agree = SharePrefsUtil.getBoolean("agreementAgree", false);
        if (!agree) {
            // The popup is created once and reused, and isShow prevents a second copy from
            // stacking. Cancel closes the screen, while OK leaves it open.
            if (popup == null) {
                popup = new PermissionPopup(this, new IPopClickListener() {
                    @Override
                    public void onCancel() {
                        finish();
                    }

                    @Override
                    public void onOK() {
                    }

                }, true);
            }
            if (!popup.isShow()) {
                new XPopup.Builder(this).asCustom(popup)
                        .show();
            }
        }
        // MQTT is started on every resume, not only the first one.
        WRCApplication.startMqtt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    PermissionPopup popup;

    private void requestPermissions() {
        String[] permissions = new String[]{
                "android.permission.ACCESS_MEDIA_LOCATION",
                "android.permission.MANAGE_DOCUMENTS",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.INTERNET",
                "android.permission.REORDER_TASKS",
        };

        // Requests only when Utils.hasPermission reports the set is not held; the answer comes
        // back to onRequestPermissionsResult under PERMISSIONS_MAIN_CODE.
        if (!Utils.hasPermission(this, permissions)) {
            Utils.requestPermissions(this, Constants.PERMISSIONS_MAIN_CODE, permissions);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.PERMISSIONS_MAIN_CODE: {

                // stays true only when every permission was granted
                boolean allGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    // An empty result array, as when the request is cancelled, leaves the flag
                    // true and logs nothing.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                    }
                }

                // A denial is only logged, and the screen keeps running either way.
                if (!allGranted) {
                    LOG.e(TAG, "权限被拒绝");
                    for (String permission : permissions) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                        }
                    }
                }
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Returns at once when logged in; otherwise it writes an account with uid 1 and fixed MQTT
     * connection settings into the app store.
     */
    public void test() {
        if (WRCApplication.getAppStore().isLogin()) {
            Timber.d("已经登录，跳过测试.连接MQTT");
            return;
        }

        Account account = new Account();
        account.setUid(1L);
        account.setToken("");
        MqttInfo mqtt = new MqttInfo();
        mqtt.setUser("YOUR_MQTT_USER");
        mqtt.setPass("YOUR_MQTT_PASSWORD");
        mqtt.setPath("203.0.113.10");
        mqtt.setPort("7000");
        mqtt.setTopic(Arrays.asList("wrc/android/1"));
        account.setMqtt(mqtt);
        WRCApplication.getAppStore().setAccount(account);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * EventBus delivers this on the main thread; a LoginEvent reporting logged out ends the
     * session and closes the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginEvent event) {
        Timber.d("mqtt.isLogin %s", event.isLogin());
        if (!event.isLogin()) {
            mainViewModel.logout();
            finish();
        }
    }
}
