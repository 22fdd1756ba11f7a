/*
 * Drives the device-group tab, hosted in a test activity, against the backend's seeded groups.
 * Each test signs in, waits for the two seeded groups and then clicks rows by their visible text.
 * It then waits until the list or DataCenter shows the change. Group titles carry counts in
 * parentheses, and device rows are listed only while their group is expanded. The expand state is
 * kept in DataCenter's tab group state, so it survives hosting a fresh fragment.
 */
package com.quavomex.brid.windows.device;

import static com.quavomex.brid.windows.TabTestHost.await;
import static com.quavomex.brid.windows.TabTestHost.click;
import static com.quavomex.brid.windows.TabTestHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.quavomex.brid.windows.DataCenter;
import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.TabTestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {
    private DataCenter dataCenter;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        TabTestHost.signIn();
        dataCenter = DataCenter.getInstance();
        dataCenter.refreshGroupDevice();
        // The fragment is hosted only once both seeded groups are loaded, so every test starts
        // from the same two groups.
        await(() -> dataCenter.getDeviceGroups().size() == 2);
        activity = TabTestHost.host(new DeviceFragment());
    }

    /**
     * Finds the view showing text inside the group list and returns its parent, the clickable row,
     * or null when that text is not on screen; tests use null to check that a row is absent.
     */
    private View row(String text) {
        View view = find(activity.findViewById(R.id.rc_device_groups), text);
        return view == null ? null : (View) view.getParent();
    }

    /**
     * Types into the edit field of the open input dialog and presses 确定. A refused name leaves the
     * dialog open, so a second call reuses the same dialog.
     */
    private void enterName(String name) throws InterruptedException {
        ((EditText) TabTestHost.dialogWith(R.id.qmui_dialog_edit_input).findViewById(R.id.qmui_dialog_edit_input)).setText(name);
        click("确定");
    }

    @Test
    public void listsGroupsWithCountsAndKeepsTheExpandState() throws Exception {
        // Both groups start collapsed, so no device row such as 我的办公电脑 is listed yet.
        await(() -> row("办公室(2/2)") != null && row("其他(1/1)") != null);
        assertNull(row("我的办公电脑"));

        // Expanding the group lists its two devices and records TRUE for g1 in DataCenter's tab
        // group state.
        row("办公室(2/2)").performClick();
        await(() -> row("我的办公电脑") != null && row("实验室") != null);
        assertEquals(Boolean.TRUE, dataCenter.getTabGroupState().get("g1"));

        // A new fragment in a new host restores the expanded group from that state, while 仓库 stays
        // unlisted.
        activity = TabTestHost.host(new DeviceFragment());
        await(() -> row("我的办公电脑") != null);
        assertNull(row("仓库"));
    }

    @Test
    public void createsRenamesAndDeletesAGroupButRefusesAnEmptyName() throws Exception {
        activity.findViewById(R.id.rc_group_add).performClick();
        // A single space counts as an empty name: it is refused with a toast and the dialog stays
        // showing.
        enterName(" ");
        assertEquals("请输入分组名", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        enterName("会议室");
        // A new group has no devices, so its title ends in (0/0).
        await(() -> row("会议室(0/0)") != null);

        // A long click on a group row opens its menu, from which 重命名 and 删除 are picked.
        row("会议室(0/0)").performLongClick();
        click("重命名");
        enterName("会议室2");
        await(() -> row("会议室2(0/0)") != null);

        row("会议室2(0/0)").performLongClick();
        click("删除");
        // Deleting the added group brings the count back to the two seeded groups.
        await(() -> dataCenter.getDeviceGroups().size() == 2);
        assertNull(row("会议室2(0/0)"));
    }

    @Test
    public void renamesAndDeletesADeviceOfAGroup() throws Exception {
        await(() -> row("办公室(2/2)") != null);
        row("办公室(2/2)").performClick();
        await(() -> row("实验室") != null);

        // On a device row a plain click, not a long click as for groups, opens the menu.
        row("实验室").performClick();
        click("重命名");
        enterName("实验室B");
        await(() -> row("实验室B") != null);

        row("实验室B").performClick();
        click("删除");
        // Deleting 实验室B leaves 办公室 with one device, so its title turns to 办公室(1/1) while 我的办公电脑
        // stays listed.
        await(() -> row("办公室(1/1)") != null);
        assertNull(row("实验室B"));
        assertNotNull(row("我的办公电脑"));
    }
}
