package org.quarira.sdk.janus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Against the Janus that test.sh starts (src/test/janus); its address comes from JANUS_URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JanusVideoRoomPluginTest {

    @Test
    public void createsSessionAttachesAndJoinsARoom() throws Exception {
        String url = System.getenv("JANUS_URL");
        assertNotNull("JANUS_URL, set by test.sh", url);
        Map<String, Object[]> calls = new ConcurrentHashMap<>();
        CountDownLatch joined = new CountDownLatch(1);
        JanusVideoRoomPlugin plugin = new JanusVideoRoomPlugin();
        plugin.setDelegate((JanusVideoRoomPlugin.JanusCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{JanusVideoRoomPlugin.JanusCallback.class}, (proxy, method, args) -> {
                    calls.put(method.getName(), args);
                    if (method.getName().equals("onPublisherJoined")) {
                        joined.countDown();
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                }));

        plugin.connect(url, 4242, 7001);
        try {
            assertTrue("joined the room", joined.await(10, TimeUnit.SECONDS));
            assertNotNull(calls.get("onCreateSession")[0]);
            BigInteger handleId = (BigInteger) calls.get("onPublisherJoined")[0];
            assertEquals(handleId, calls.get("onPublisherAttached")[0]);
            assertEquals(handleId, plugin.getHandle(handleId).getHandleId());
        } finally {
            plugin.disconnect();
        }
    }
}
