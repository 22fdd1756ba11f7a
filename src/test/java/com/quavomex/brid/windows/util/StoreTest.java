/*
 * Checks that stored state survives a new reader. An account written through one AppStore and a
 * list stored under authCode2 through Store are read back by a fresh AppStore and by
 * Store.getObject. Removing the account key then makes isLogin false.
 */
package com.quavomex.brid.windows.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavomex.brid.windows.AppStore;
import com.quavomex.brid.windows.Constants;
import com.quavomex.brid.windows.WRCApplication;
import com.quavomex.brid.windows.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /** The signed-in account and the remembered codes come back as they were stored. */
    @Test
    public void keepsAccountAndRememberedCodes() {
        WRCApplication app = (WRCApplication) RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.setUid(7);
        account.setToken("t-1");
        new AppStore(app).setAccount(account);
        Store.setObject("authCode2", Arrays.asList("123456", "654321"));

        // A second AppStore instance shows that the values come from storage and not from the
        // writer's fields.
        AppStore read = new AppStore(app);
        assertTrue(read.isLogin());
        assertEquals(7, read.getUid());
        assertEquals("t-1", read.getUserToken());
        assertEquals(Arrays.asList("123456", "654321"), Store.getObject("authCode2", List.class));

        // Removing the Constants.ACCOUNT entry directly is enough for a new AppStore to report
        // that no one is signed in.
        Store.remove(Constants.ACCOUNT);
        assertFalse(new AppStore(app).isLogin());
    }
}
