/*
 * Shows a screen inflated from one fixed layout with no further setup; the other lifecycle
 * overrides only call through to BaseFragment.
 */
package com.quavomex.brid.windows.smart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavomex.brid.windows.R;
import com.quavomex.brid.windows.fragment.BaseFragment;

public class SmartFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment host, and the container only
        // supplies layout parameters.
        return inflater.inflate(R.layout.fragment_smart, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
