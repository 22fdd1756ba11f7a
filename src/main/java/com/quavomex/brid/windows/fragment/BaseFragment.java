package com.quavomex.brid.windows.fragment;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * Base of the tab fragments: runs a task on the UI thread of the hosting activity.
 */
public class BaseFragment extends Fragment {

    /**
     * Does nothing when the fragment is no longer attached to an activity.
     */
    public void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
