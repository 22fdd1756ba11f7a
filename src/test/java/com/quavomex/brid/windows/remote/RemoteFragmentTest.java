/*
 * Drives the Remote tab of the main screen against the backend and its MQTT broker. It covers
 * connecting to a PC by code and password, the dropdown of remembered codes, switching and
 * grouping devices, power and touch commands, and the menu pages, including file transfer. Each
 * test starts the MQTT service, logs in, opens MainActivity and waits for the user and device
 * groups; tearDown closes the activity before stopping the service. Results are checked on screen
 * and in the backend's device records, read as integers through field. Most checks wait, because
 * HTTP and MQTT answers arrive on other threads.
 */
package com.quavomex.brid.windows.remote;

import static com.quavomex.brid.windows.TabTestHost.await;
import static com.quavomex.brid.windows.TabTestHost.click;
import static org.apache.cordova.PageCalls.exec;
import static org.apache.cordova.PageCalls.first;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dallerio.qr.QRcodeAnalyzer;
import com.quavomex.brid.windows.DataCenter;
import com.quavomex.brid.windows.MainActivity;
import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.TabTestHost;
import com.quavomex.brid.windows.WebActivity;
import com.quavomex.brid.windows.model.DeviceGroup;
import com.quavomex.brid.windows.net.HttpRequest;
import com.quavomex.brid.windows.service.MqttTestHost;
import com.quavomex.brid.windows.service.WRCMqttService;
import com.quavomex.brid.windows.upload.UploadActivity;
import com.quavomex.brid.windows.util.Store;
import com.zentenia.util.SharePrefsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import backend.Backend;
import okhttp3.OkHttpClient;

import org.apache.cordova.PageCalls;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemoteFragmentTest {
    private ServiceController<WRCMqttService> service;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Before any app is made: net.Urls takes the backend's address when first loaded. */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    /** Signed in as user 1001 with MQTT up, on the Remote tab of the main screen. */
    @Before
    public void setUp() throws Exception {
        // The service must exist before the MQTT login, because that login waits for the service's
        // subscription.
        service = MqttTestHost.startService();
        SharePrefsUtil.setBoolean("agreementAgree", true);
        // The value signIn returns is handed to the MQTT login, so HTTP and MQTT run under the
        // same sign-in.
        MqttTestHost.login(TabTestHost.signIn());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        await(() -> DataCenter.getInstance().getUser() != null && !DataCenter.getInstance().getDeviceGroups().isEmpty());
        // the permission request of the main screen
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        // controller stays null when setUp failed before building the activity; the guard keeps
        // tearDown from hiding that failure behind a NullPointerException.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        MqttTestHost.stop(service);
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    /**
     * After the click, the main looper runs until idle, so handlers the click posted have run
     * before the test asserts.
     */
    private void tap(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types the code, taps connect and confirms the password dialog with pass. */
    private void enter(String code, String pass) throws Exception {
        this.<TextView>view(R.id.rc_device_code_input).setText(code);
        // The password dialog opens only for a non-empty code, as anEmptyCodeOrPasswordOnlyToasts
        // shows.
        tap(R.id.rc_device_connect);
        ((EditText) TabTestHost.dialogWith(R.id.qmui_dialog_edit_input).findViewById(R.id.qmui_dialog_edit_input)).setText(pass);
        click("确定");
    }

    private void connect(String code, String pass) throws Exception {
        enter(code, pass);
        // The state card becomes visible only once the connect succeeds.
        await(() -> view(R.id.card_device_state).getVisibility() == View.VISIBLE);
        // a connect refreshes the user's devices; its answer holds the state from before any
        // command that follows, so it must land before the next tap
        OkHttpClient client = ReflectionHelpers.getField(HttpRequest.getInstance(), "client");
        await(() -> client.dispatcher().runningCallsCount() == 0);
        // Idling afterwards delivers that answer's callbacks on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the first EditText, starting with view itself, that returns null when
     * the tree has none; for a leaf that is no ViewGroup the loop does not run.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads one integer property, such as connectStatus, touch or wake, from the backend's record
     * for deviceId.
     */
    private static int field(String deviceId, String name) {
        return Backend.device(deviceId).get(name).getAsInt();
    }

    @Test
    public void connectsANewerPcDirectlyAndRemembersItsCode() throws Exception {
        // 111111111 with password 111111 connects dev1 in a single attempt.
        connect("111111111", "111111");
        assertEquals("已成功连接至此设备", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.card_device_code_input).getVisibility());
        assertEquals("我的办公电脑", this.<TextView>view(R.id.rc_pc_name).getText().toString());
        assertEquals("远程桌面控制", this.<TextView>view(R.id.btn_action).getText().toString());
        // connectStatus 1 in the backend record shows dev1 connected; disconnecting and restarting
        // set it back to 0.
        assertEquals(1, field("dev1", "connectStatus"));
        // A successful connect adds the code to the remembered list that the dropdown reads.
        assertEquals(Arrays.asList("111111111"), new RemoteViewModel().getAutoTextList());
    }

    @Test
    public void connectsAnOlderPcAfterItsPrertcAnswer() throws Exception {
        // The wrong password 000000 is refused with a toast; the same code then connects with
        // 222222 on a second attempt.
        enter("222222222", "000000");
        awaitToast("授权码或密码错误");
        connect("222222222", "222222");
        assertEquals(1, field("dev2", "connectStatus"));
        assertEquals("实验室", this.<TextView>view(R.id.operationname_text_view).getText().toString());
    }

    @Test
    public void aNetworkFailureOnConnectClosesTheSpinner() throws Exception {
        // HttpRequest gets a client whose interceptor always throws, so every request fails as it
        // would offline.
        HttpRequest.getInstance().init(RuntimeEnvironment.getApplication(), new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    throw new IOException("offline");
                }).build());
        enter("111111111", "111111");
        awaitToast(main.getString(R.string.network_error));
        // The loading dialog shown for the request is closed on the failure path too.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anEmptyCodeOrPasswordOnlyToasts() throws Exception {
        // With an empty code only a toast shows and no password dialog opens.
        tap(R.id.rc_device_connect);
        assertEquals("请输入设备码", ShadowToast.getTextOfLatestToast());
        // no password dialog was opened
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.qmui_dialog_edit_input) != null));
        // An empty password is refused by toast, and the password dialog stays open for another
        // try.
        enter("111111111", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theDropdownFiltersRememberedCodesAndRemovesOne() throws Exception {
        // Remembered codes are stored under authCode2; the prefix 2 keeps 222222222 and 233333333,
        // and the second of these is row 1.
        Store.setObject("authCode2", Arrays.asList("111111111", "222222222", "233333333"));
        AutoCompleteTextView input = view(R.id.rc_device_code_input);
        input.requestFocus();
        input.setText("2");
        // AutoCompleteTextView filters off the main thread, so the adapter's count is awaited.
        await(() -> input.getAdapter().getCount() == 2);
        ListAdapter adapter = input.getAdapter();
        // Row 1 is built through the adapter directly; its close button removes that code from
        // storage.
        View row = adapter.getView(1, null, null);
        assertEquals("233333333", ((TextView) row.findViewById(R.id.auto_text)).getText().toString());
        row.findViewById(R.id.auto_close).performClick();
        assertEquals(Arrays.asList("111111111", "222222222"), new RemoteViewModel().getAutoTextList());
    }

    @Test
    public void disconnectReleasesThePc() throws Exception {
        connect("111111111", "111111");
        // Disconnecting shows the code input again and sets connectStatus back to 0.
        tap(R.id.rc_device_disconnect);
        await(() -> view(R.id.card_device_code_input).getVisibility() == View.VISIBLE);
        awaitToast("成功断开连接");
        assertEquals(0, field("dev1", "connectStatus"));
    }

    @Test
    public void switchPreparesAnotherGroupDevice() throws Exception {
        // Switching needs no connection: picking 实验室 prepares it, so the action button offers to
        // connect and the touch label reflects its own state, which is off.
        tap(R.id.rc_device_switch);
        click("实验室");
        await(() -> "实验室".equals(this.<TextView>view(R.id.rc_pc_name).getText().toString()));
        assertEquals("启用触摸", this.<TextView>view(R.id.touch_text_view).getText().toString());
        assertEquals("连接此设备", this.<TextView>view(R.id.btn_action).getText().toString());
    }

    @Test
    public void addsTheConnectedPcToAGroup() throws Exception {
        connect("111111111", "111111");
        // The add dialog's name field is found by searching the dialog's views, not by id.
        tap(R.id.btn_device_add);
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("书房");
        // 其他 picks the target group before confirming.
        click("其他");
        click("确定");
        awaitToast("添加成功");
        await(() -> {
            // Index 1 is 其他, which already holds one device, so the added PC is its second device
            // and carries the alias 书房.
            DeviceGroup other = DataCenter.getInstance().getDeviceGroups().get(1);
            return other.getDevices().size() == 2 && "书房".equals(other.getDevices().get(1).getDeviceAlia());
        });
    }

    @Test
    public void powerAndTouchCommandsReachTheBoardAndThePc() throws Exception {
        connect("111111111", "111111");
        // After the connect, touch is on for dev1, so the label reads 禁用触摸; tapping it sets touch
        // to 0 and the label to 启用触摸.
        assertEquals("禁用触摸", this.<TextView>view(R.id.touch_text_view).getText().toString());
        tap(R.id.touch_text_view);
        await(() -> "启用触摸".equals(this.<TextView>view(R.id.touch_text_view).getText().toString()));
        assertEquals(0, field("dev1", "touch"));
        tap(R.id.sleep_text_view);
        // Sleep reaches the backend as wake 0.
        await(() -> field("dev1", "wake") == 0);
        tap(R.id.restart_text_view);
        // a restart drops the connection
        await(() -> view(R.id.card_device_code_input).getVisibility() == View.VISIBLE);
        assertEquals(0, field("dev1", "connectStatus"));
    }

    @Test
    public void commandsActOnTheirOwnDevice() throws Exception {
        RemoteViewModel vm = new RemoteViewModel();
        // nothing is connected: sleep has no PC to go to
        vm.sleep();
        // the prepared 我的办公电脑 has touch on; 实验室's own state (off) decides its command
        vm.switchTouchPrepareDevice(DataCenter.getInstance().findDeviceForDeviceGroup("dev2"));
        // dev2's touch turns on, which shows that the command followed dev2's own off state.
        await(() -> field("dev2", "touch") == 1);
        connect("111111111", "111111");
        vm.restartPrepareDevice();
        // a restart drops the connection, a startup would not
        await(() -> view(R.id.card_device_code_input).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aPcWithoutControlBoardOnlyToasts() throws Exception {
        // 333333333 connects a PC without a control board, so a power command only toasts.
        connect("333333333", "333333");
        tap(R.id.restart_text_view);
        assertEquals("未绑定控制板，无法操作。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menusOpenTheirPagesOnlyWhenConnected() throws Exception {
        // Before any connect, menu 1 toasts and starts nothing.
        tap(R.id.rc_menu_1);
        assertEquals("此设备未连接", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        connect("111111111", "111111");
        tap(R.id.rc_menu_1);
        // Menu 1's page is started from the activity, but menu 7's is started from the
        // application, so the two intents are read from different shadows.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/www/configure.html", page.getStringExtra("url"));
        tap(R.id.rc_menu_7);
        page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/www/personalmanage.html", page.getStringExtra("url"));
    }

    @Test
    public void theTransferPageSendsAPickedFileToTheConnectedPc() throws Exception {
        connect("111111111", "111111");
        tap(R.id.rc_menu_7);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The upload page is built from the recorded intent, and AppPlugin is reached through its
        // view with id 100.
        ActivityController<UploadActivity> transfer = Robolectric.buildActivity(UploadActivity.class, page).setup();
        PluginManager pm = PageCalls.pluginManager(transfer.get().findViewById(100));
        // uploads asks for a file with ACTION_GET_CONTENT, which Robolectric records as a start
        // for result.
        exec(pm, "AppPlugin", "uploads");
        Intent pick = shadowOf(transfer.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        byte[] bytes = new byte[30000];
        new Random(3).nextBytes(bytes);
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/report.bin");
        // The content resolver serves the picked URI from the random bytes, so the upload can be
        // compared with what the backend received.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
        // Delivering RESULT_OK with the URI hands the file to the page as a real picker would.
        shadowOf(transfer.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> Backend.uploaded("report.bin") != null);
        assertArrayEquals(bytes, Backend.uploaded("report.bin"));
        JSONObject listed = new JSONArray(first(exec(pm, "AppPlugin", "upload_files")).getString("data")).getJSONObject(0);
        assertTrue(listed.getString("path").endsWith("report.bin"));
        // The upload list reports a path ending in the file name, at schedule 100 once the
        // transfer is done.
        assertEquals(100, listed.getInt("schedule"));

        // with the PC disconnected, only the toast shows
        tap(R.id.rc_device_disconnect);
        await(() -> view(R.id.card_device_code_input).getVisibility() == View.VISIBLE);
        // Clearing earlier starts lets the check below see only what the second uploads call
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        exec(pm, "AppPlugin", "uploads");
        assertEquals("此设备未连接", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(transfer.get()).getNextStartedActivity());
        // The upload activity was built by hand, so the test closes it itself.
        transfer.pause().stop().destroy();
    }

    @Test
    public void theQrButtonOpensTheScanScreen() throws Exception {
        connect("111111111", "111111");
        // The QR button starts the scanner for a result.
        tap(R.id.rc_device_connect_qrcode);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QRcodeAnalyzer.class.getName(), scan.getComponent().getClassName());
        QRcodeAnalyzer screen = Robolectric.buildActivity(QRcodeAnalyzer.class, scan).setup().get();
        // The scanner screen builds under Robolectric and holds its camera view.
        assertNotNull(screen.findViewById(R.id.camera_view));
    }
}
