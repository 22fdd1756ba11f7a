/*
 * Runs JanusVideoRoomPlugin against a live Janus server and watches its callbacks through a proxy
 * delegate that records them in a map. Each test connects, polls the map with TabTestHost.await
 * until a named callback appears, then checks the arguments recorded for it. disconnect runs in
 * finally, so a failed assertion still ends the session. The second test connects two plugins with
 * the same pair of numbers.
 */
package org.quarira.sdk.janus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.quavomex.brid.windows.TabTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Against the Janus that test.sh starts (src/test/janus); its address comes from JANUS_URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JanusVideoRoomPluginTest {

    @Test
    public void createsSessionAttachesAndJoinsARoom() throws Exception {
        // The plugin may call its delegate from other threads while the test thread polls, hence a
        // concurrent map.
        Map<String, Object[]> calls = new ConcurrentHashMap<>();
        JanusVideoRoomPlugin plugin = plugin(calls);

        plugin.connect(url(), 4242, 7001);
        try {
            TabTestHost.await(() -> calls.containsKey("onPublisherJoined"));
            assertNotNull(calls.get("onCreateSession")[0]);
            // The joined, attached and getHandle results must all name one handle id.
            BigInteger handleId = (BigInteger) calls.get("onPublisherJoined")[0];
            assertEquals(handleId, calls.get("onPublisherAttached")[0]);
            assertEquals(handleId, plugin.getHandle(handleId).getHandleId());
        } finally {
            plugin.disconnect();
        }
    }

    /** A second client of the same user id is refused (436) and tries again; once the first leaves, it joins. */
    @Test
    public void leavingTheRoomLetsTheSameUserJoinAgain() throws Exception {
        Map<String, Object[]> first = new ConcurrentHashMap<>();
        Map<String, Object[]> second = new ConcurrentHashMap<>();
        JanusVideoRoomPlugin a = plugin(first);
        JanusVideoRoomPlugin b = plugin(second);
        a.connect(url(), 4243, 7002);
        try {
            // The second client connects only after the first has joined, so its refusal comes
            // from the first one's presence.
            TabTestHost.await(() -> first.containsKey("onPublisherJoined"));
            b.connect(url(), 4243, 7002);
            TabTestHost.await(() -> second.containsKey("onSignalErrorInfo"));
            // The map keeps only the latest arguments of each callback, so this is the most recent
            // error code.
            assertEquals(436, second.get("onSignalErrorInfo")[0]);
            // After the first client leaves, the second client's retries can succeed and report
            // its join.
            a.leave();
            TabTestHost.await(() -> second.containsKey("onPublisherJoined"));
        } finally {
            // Both are disconnected here, even the one that has already left the room.
            a.disconnect();
            b.disconnect();
        }
    }

    private static String url() {
        String url = System.getenv("JANUS_URL");
        // Fails with a named message when the variable is unset, instead of failing later inside
        // connect.
        assertNotNull("JANUS_URL, set by test.sh", url);
        return url;
    }

    /** A plugin whose delegate records the arguments of its latest call of each callback. */
    private JanusVideoRoomPlugin plugin(Map<String, Object[]> calls) {
        JanusVideoRoomPlugin plugin = new JanusVideoRoomPlugin();
        plugin.setDelegate((JanusVideoRoomPlugin.JanusCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{JanusVideoRoomPlugin.JanusCallback.class}, (proxy, method, args) -> {
                    // ConcurrentHashMap rejects null values, so a callback without arguments is
                    // stored as an empty array.
                    calls.put(method.getName(), args == null ? new Object[0] : args);
                    // A null returned for a primitive boolean would throw on unboxing, so boolean
                    // callbacks get false.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        return plugin;
    }
}
