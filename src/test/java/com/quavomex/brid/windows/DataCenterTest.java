/*
 * Drives a DataCenter through device groups, connect and disconnect, and MQTT messages, then
 * checks which device it reports as default, connected or prepared. Several Device objects can
 * share one id: the group's copy, the connected one and the prepared one. A status message must
 * reach all of them. Each test builds its own DataCenter, except the ownership checks, which are
 * static and read the user from the shared instance.
 */
package com.quavomex.brid.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.quavomex.brid.windows.model.Device;
import com.quavomex.brid.windows.model.DeviceGroup;
import com.quavomex.brid.windows.model.User;
import com.zentenia.util.JsonUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DataCenterTest {
    private final DataCenter dc = new DataCenter();

    private static Device device(String json) {
        return JsonUtils.fromJson(json, Device.class);
    }

    /**
     * Group g0 is empty and g1 holds d1 then d2, so the first grouped device is d1.
     */
    private void setGroups() {
        List<DeviceGroup> groups = JsonUtils.fromJson("[{\"id\":\"g0\",\"devices\":[]},"
                + "{\"id\":\"g1\",\"devices\":[{\"id\":\"d1\"},{\"id\":\"d2\"}]}]",
                new TypeToken<List<DeviceGroup>>() {
                }.getType());
        dc.setDeviceGroups(groups);
        // Drains the main looper's queue so that any work the setter posted there has run before
        // the test reads the groups.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void defaultDeviceIsConnectedThenFirstGroupedThenEmpty() {
        // With no groups and no connection, the result is a device with a null id rather than
        // null.
        assertNull(dc.getDefaultDevice().getId());
        setGroups();
        assertEquals("d1", dc.getDefaultDevice().getId());
        Device d2 = device("{\"id\":\"d2\"}");
        dc.connectDevice(d2);
        // A connected device comes before any grouped one and is returned as the same object.
        assertSame(d2, dc.getDefaultDevice());
    }

    @Test
    public void statusUpdateReachesGroupConnectedAndPreparedCopies() throws Exception {
        setGroups();
        Device connected = device("{\"id\":\"d1\"}");
        dc.connectDevice(connected);
        ShadowLooper.idleMainLooper();
        // Connecting marks the group's own d1 object as connected, not only the passed one.
        assertTrue(dc.findDeviceForDeviceGroup("d1").isConnected());
        Device prepared = device("{\"id\":\"d1\"}");
        dc.getPrepareDeviceLiveData().setValue(prepared);

        // Every state flag is 1 and the PC fields are set, so each copy of d1 should read as fully
        // online with serial "SN".
        dc.doMqttMessage("DEVICE_STATUS", new JSONObject("{\"id\":\"d1\",\"connectStatus\":1,\"deviceState\":1,"
                + "\"hardwareState\":1,\"hardwareOpenState\":1,\"touch\":1,\"pcSn\":\"SN\",\"pcMac\":\"MAC\"}"));
        ShadowLooper.idleMainLooper();

        Device inGroup = dc.findDeviceForDeviceGroup("d1");
        // The group keeps a separate object from the connected one, so the update has to be
        // applied to each copy.
        assertNotSame(connected, inGroup);
        for (Device d : new Device[]{inGroup, connected, prepared}) {
            assertTrue(d.isServerOnline() && d.isHardwareOnline() && d.isComputerOn() && d.isEnableTouch());
            assertEquals("SN", d.getPcSn());
        }
        // The message names only d1, so d2 keeps its default state.
        assertFalse(dc.findDeviceForDeviceGroup("d2").isHardwareOnline());

        dc.disconnectDevice();
        // Disconnecting clears the flag on the group's copy as well as the connected reference.
        assertFalse(inGroup.isConnected());
        assertNull(dc.getConnectDevice());
    }

    @Test
    public void unbindingThePreparedDevicePreparesTheNextGroupedOne() throws Exception {
        setGroups();
        dc.getPrepareDeviceLiveData().setValue(device("{\"id\":\"d1\"}"));
        // the group list still holds d1 until its refresh answers
        dc.doMqttMessage("BIND_REMOVE", new JSONObject("{\"id\":\"d1\"}"));
        ShadowLooper.idleMainLooper();
        // d1 is skipped even though the group still lists it, so the next grouped device, d2,
        // becomes prepared.
        assertEquals("d2", dc.getPrepareDevice().getId());
    }

    @Test
    public void ownConnectionAndOwnershipFollowTheUser() {
        // The static checks read the user from getInstance(), not from the dc field. Own
        // connection needs both a matching controlUserId and connectStatus 1, and ownership
        // compares ownerId only.
        DataCenter.getInstance().setUser(JsonUtils.fromJson("{\"id\":\"u1\"}", User.class));
        assertTrue(DataCenter.isOwnConnected(device("{\"id\":\"d1\",\"controlUserId\":\"u1\",\"connectStatus\":1}")));
        assertFalse(DataCenter.isOwnConnected(device("{\"id\":\"d1\",\"controlUserId\":\"u1\",\"connectStatus\":0}")));
        assertFalse(DataCenter.isOwnConnected(device("{\"id\":\"d1\",\"controlUserId\":\"u2\",\"connectStatus\":1}")));
        assertTrue(DataCenter.isOwner(device("{\"id\":\"d1\",\"ownerId\":\"u1\"}")));
        assertFalse(DataCenter.isOwner(device("{\"id\":\"d1\",\"ownerId\":\"u2\"}")));
    }
}
