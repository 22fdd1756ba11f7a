package com.dallerio.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// TODO(utils): Application.class only until WRCApplication compiles (it inits ActivityMgr and Components).
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComponentsTest {

    public static class PageFragment extends Fragment {
    }

    @Test
    public void startComponentShowsFragmentWithArguments() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("url", "file:///android_asset/www/about.html");

        Components.getInstance(RuntimeEnvironment.getApplication())
                .startComponent(activity, PageFragment.class, args);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shown instanceof PageFragment);
        assertTrue(shown.isAdded());
        assertEquals("file:///android_asset/www/about.html", shown.requireArguments().getString("url"));
    }
}
