package com.quavomex.brid.windows.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.gson.reflect.TypeToken;
import com.quavomex.brid.windows.model.Account;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

// TODO(utils): Application.class only until WRCApplication compiles; then go through AppStore.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreTest {

    /** The signed-in account and the remembered codes come back as they were stored. */
    @Test
    public void keepsAccountAndRememberedCodes() {
        MMKV.initialize(RuntimeEnvironment.getApplication());
        Account account = new Account();
        account.setUid(7);
        account.setToken("t-1");
        Store.setObject("account", account);
        Store.setObject("authCode2", Arrays.asList("123456", "654321"));

        Account read = Store.getObject("account", new TypeToken<Account>() {
        }.getType());
        List<String> codes = Store.getObject("authCode2", List.class);
        assertEquals(7, read.getUid());
        assertEquals("t-1", read.getToken());
        assertEquals(Arrays.asList("123456", "654321"), codes);

        Store.remove("account");
        assertNull(Store.getObject("account", Account.class));
    }
}
