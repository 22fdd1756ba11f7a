package com.dallerio.component;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows fragments as components over an activity, and keeps component packages in the app's
 * files/components folder.
 */
public class Components {
    private static final Components instance = new Components();

    private Application application;

    public static Components getInstance() {
        return instance;
    }

    public static Components getInstance(Application application) {
        instance.application = application;
        return instance;
    }

    private File getDir() {
        return new File(application.getFilesDir(), "components");
    }

    public void init() {
        getDir().mkdirs();
    }

    /**
     * Shows the fragment, with the bundle as its arguments, in a ComponentActivity of its own
     * started over the activity (a Cordova page needs an AppCompatActivity to host it).
     */
    public void startComponent(Activity activity, Class<? extends Fragment> fragmentClass, Bundle args) {
        activity.startActivity(new Intent(activity, ComponentActivity.class)
                .putExtra(ComponentActivity.EXTRA_FRAGMENT, fragmentClass.getName())
                .putExtra(ComponentActivity.EXTRA_ARGS, args));
    }

    /**
     * Copies the component package at the uri into the components folder, under the uri's last
     * path segment, replacing an older one. Returns the number of bytes copied.
     */
    public int upgrade(Uri uri) throws IOException {
        File target = new File(getDir(), uri.getLastPathSegment());
        int total = 0;
        try (InputStream in = application.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
        }
        return total;
    }
}
