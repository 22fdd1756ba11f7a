package com.quavomex.brid.windows;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.quavomex.brid.windows.model.Account;
import com.zentenia.util.JsonUtils;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tab tests need: the backend stand-in back to its seed, a user signed in at it (as the
 * login page would store the account), a tab fragment in an activity, and taps on dialog rows.
 */
public final class TabTestHost {

    /** Signs in user 13800000001 at the fresh backend and stores the account. */
    public static Account signIn() throws Exception {
        Backend.start();
        Backend.reset();
        // getInstance() keeps the first test's application; each test has its own
        ReflectionHelpers.setStaticField(WRCApplication.class, "sInstance", null);
        RequestBody body = RequestBody.create("{\"phone\":\"13800000001\",\"password\":\"123456\"}",
                MediaType.get("application/json"));
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(Backend.baseUrl() + "/user/login").post(body).build()).execute()) {
            String data = new JSONObject(response.body().string()).getJSONObject("data").toString();
            Account account = JsonUtils.fromJson(data, Account.class);
            WRCApplication.getAppStore().setAccount(account);
            return account;
        }
    }

    /** Runs the main looper (frames included) until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    public static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /** The newest showing dialog with the view of this id (QMUI's edit dialog: its input). */
    public static Dialog dialogWith(int id) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        await(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0 && found[0] == null; i--) {
                if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                    found[0] = dialogs.get(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the row or button with this text in the newest showing dialog that has it. */
    public static void click(String text) throws InterruptedException {
        View[] found = new View[1];
        await(() -> {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (int i = dialogs.size() - 1; i >= 0 && found[0] == null; i--) {
                if (dialogs.get(i).isShowing()) {
                    found[0] = find(dialogs.get(i).getWindow().getDecorView(), text);
                }
            }
            return found[0] != null;
        });
        View view = found[0];
        (view.isClickable() ? view : (View) view.getParent()).performClick();
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
