/*
 * Calls AppPlugin actions the way the web page does, through PageCalls.exec on the web activity's
 * plugin manager. It checks each result's ret code and data, along with the app state or Android
 * side effects that follow. setUp clears the application singleton, opens the page and registers
 * the test on EventBus, so login, logout and upload events are collected in order in events;
 * tearDown unregisters it. The tests cover storing the sign-in, progress dialogs, toasts and info
 * pages, and the upload and download lists with their view and delete actions.
 */
package org.apache.cordova;

import static org.apache.cordova.PageCalls.exec;
import static org.apache.cordova.PageCalls.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.quavomex.brid.windows.AppStore;
import com.quavomex.brid.windows.DataCenter;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.WebActivity;
import com.quavomex.brid.windows.event.LoginEvent;
import com.quavomex.brid.windows.event.UploadFileEvent;
import com.quavomex.brid.windows.model.Account;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.model.DownloadInfo;
import com.quavomex.brid.windows.model.UploadInfo;
import com.quavomex.brid.windows.model.User;
import com.zentenia.util.JsonUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppPluginTest {
    /**
     * Events in arrival order: a boolean for each LoginEvent and a string for each
     * UploadFileEvent.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private WebActivity activity;
    private PluginManager pm;

    @Before
    public void setUp() {
        // getInstance() keeps the first test's application; each test has its own
        ReflectionHelpers.setStaticField(WRCApplication.class, "sInstance", null);
        activity = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "file:///android_asset/www/about.html")).setup().get();
        pm = PageCalls.pluginManager(activity.findViewById(100));
        // Registered after the activity is built, so events raised while the page loads are not
        // collected.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onLogin(LoginEvent event) {
        events.add(event.isLogin());
    }

    @Subscribe
    public void onUpload(UploadFileEvent event) {
        // Records whether the upload event asked to pick a file or to upload.
        events.add(event.isSelectFile() ? "selectFile" : "upload");
    }

    @Test
    public void loginStoresTheAccountAndLogoutDropsIt() throws Exception {
        // The same shape the page sends: uid, token and an mqtt object with path and port, the
        // port given as a string.
        String account = new JSONObject().put("uid", 7).put("token", "t7")
                .put("mqtt", new JSONObject().put("path", "127.0.0.1").put("port", "1883")).toString();
        // ret 200 is the success code for a plugin call.
        assertEquals(200, first(exec(pm, "AppPlugin", "login", account)).getInt("ret"));
        // A new AppStore reads from storage, which shows that the account was saved and not only
        // held in memory.
        Account stored = new AppStore(WRCApplication.getInstance()).getAccount();
        assertEquals(7, stored.getUid());
        assertEquals("t7", stored.getToken());
        assertEquals("127.0.0.1", stored.getMqtt().getPath());

        assertEquals(200, first(exec(pm, "AppPlugin", "logout")).getInt("ret"));
        assertFalse(WRCApplication.getAppStore().isLogin());
        // Login and logout each post a LoginEvent, giving true and then false.
        assertEquals(List.of(true, false), events);
    }

    @Test
    public void progressToastControlInfoAndAbout() throws Exception {
        assertEquals(200, first(exec(pm, "AppPlugin", "showProgress", "登录中")).getInt("ret"));
        // Idling the main looper lets the dialog show before it is checked; the same holds for the
        // dismiss and the toast below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        exec(pm, "AppPlugin", "dismissProgress");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        exec(pm, "AppPlugin", "showToast", "你好");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("你好", ShadowToast.getTextOfLatestToast());

        Account account = new Account();
        account.setUid(7);
        WRCApplication.getAppStore().setAccount(account);
        DataCenter dataCenter = WRCApplication.getInstance().getDataCenter();
        // The device's userId and the signed-in account's uid are stored separately, and
        // controlInfo returns both together with the device.
        dataCenter.connectDevice(JsonUtils.fromJson("{\"id\":\"d1\",\"userId\":\"2001\"}", Device.class));
        JSONObject control = first(exec(pm, "AppPlugin", "controlInfo")).getJSONObject("data");
        assertEquals("2001", control.getString("userId"));
        assertEquals(7, control.getLong("uid"));
        assertEquals("d1", control.getJSONObject("device").getString("id"));

        // no user: the page is told the account has expired
        assertEquals(401, first(exec(pm, "AppPlugin", "about")).getInt("ret"));
        // Once a user is set, about answers with the user's nickname plus the stored account's
        // uid.
        dataCenter.setUser(JsonUtils.fromJson("{\"nickname\":\"小明\"}", User.class));
        JSONObject about = first(exec(pm, "AppPlugin", "about")).getJSONObject("data");
        assertEquals("小明", about.getString("nickname"));
        assertEquals(7, about.getLong("uid"));
    }

    @Test
    public void transferListsDeleteAndView() throws Exception {
        // Asking for uploads when nothing has been chosen posts an UploadFileEvent that asks to
        // select a file.
        exec(pm, "AppPlugin", "uploads");
        assertEquals(List.of("selectFile"), events);

        DataCenter dataCenter = WRCApplication.getInstance().getDataCenter();
        dataCenter.getFileProgress().setUploadInfo(new UploadInfo("/sdcard/a.txt", 1L, 40, 0));
        JSONArray uploads = new JSONArray(first(exec(pm, "AppPlugin", "upload_files")).getString("data"));
        assertEquals("/sdcard/a.txt", uploads.getJSONObject(0).getString("path"));
        // Deleting by path answers with the remaining list, which is empty here.
        assertEquals("[]", first(exec(pm, "AppPlugin", "upload_files_delete", "/sdcard/a.txt")).getString("data"));

        // a download keeps the PC's path; its file lies in the phone's download folder
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        // mkdirs creates the download folder so that the file can be created in it.
        dir.mkdirs();
        File file = new File(dir, "b.txt");
        assertTrue(file.createNewFile());
        String pcPath = "C:\\docs\\b.txt";
        // The record keeps only the PC's path, so viewing must find b.txt in the phone's folder by
        // its file name.
        dataCenter.getFileProgress().setDownloadInfo(new DownloadInfo(pcPath, 3L, 100, 1L, 1));
        JSONArray downloads = new JSONArray(first(exec(pm, "AppPlugin", "download_files")).getString("data"));
        assertEquals(pcPath, downloads.getJSONObject(0).getString("path"));

        exec(pm, "AppPlugin", "download_files_view", pcPath, "0");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Viewing starts an ACTION_VIEW activity whose data is the file URI of the local file's
        // canonical path.
        assertEquals(Uri.fromFile(file.getCanonicalFile()), view.getData());

        // only the download's own file goes: not one whose name holds its name, nor all for an empty name
        File other = new File(dir, "ab.txt");
        assertTrue(other.createNewFile());
        exec(pm, "AppPlugin", "download_files_delete", "", "1");
        assertTrue(file.exists());
        // Deleting by the PC path answers with an empty list and removes b.txt, while ab.txt
        // remains.
        assertEquals("[]", first(exec(pm, "AppPlugin", "download_files_delete", pcPath, "1")).getString("data"));
        assertFalse(file.exists());
        assertTrue(other.exists());
    }
}
