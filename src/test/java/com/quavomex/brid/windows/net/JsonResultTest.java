/*
 * Feeds raw bodies to JsonResult.doResponse and checks the Response it delivers. ret 200 is a
 * success carrying the data object, other ret values keep their ret and msg, and a body without
 * ret becomes ret 500.
 */
package com.quavomex.brid.windows.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JsonResultTest {

    private Response<Object> parse(String body) {
        // The response is read only after idling the main looper, where onResponse has run; the
        // one-element array carries it out of the anonymous callback.
        Object[] out = new Object[1];
        new JsonResult() {
            @Override
            public void onResponse(Response<Object> response) {
                out[0] = response;
            }
        }.doResponse(200, body);
        ShadowLooper.idleMainLooper();
        return (Response<Object>) out[0];
    }

    @Test
    public void successBodyGivesItsData() {
        Response<Object> r = parse("{\"ret\":200,\"msg\":\"ok\",\"data\":{\"id\":\"d1\"},\"timestamp\":1}");
        assertTrue(r.isSuccess());
        assertEquals("d1", ((JSONObject) r.getData()).optString("id"));
    }

    @Test
    public void failureRetKeepsItsMessage() {
        Response<Object> r = parse("{\"ret\":401,\"msg\":\"expired\",\"timestamp\":1}");
        assertFalse(r.isSuccess());
        assertEquals(401, r.getRet());
        assertEquals("expired", r.getMsg());
    }

    @Test
    public void bodyWithoutRetIsAServerError() {
        // msg reads ok and the status is 200, yet a missing ret alone makes the result a failure
        // with 500.
        Response<Object> r = parse("{\"msg\":\"ok\",\"timestamp\":1}");
        assertFalse(r.isSuccess());
        assertEquals(500, r.getRet());
    }
}
