/*
 * Builds the fragment whose class name comes in EXTRA_FRAGMENT through the fragment manager's
 * factory, gives it the EXTRA_ARGS bundle as arguments, and adds it over the whole content area,
 * tagged by its class name.
 */
package com.dallerio.component;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Hosts one component fragment, named by the intent, with the intent's arguments; the fragment's
 * own finish closes it.
 */
public class ComponentActivity extends AppCompatActivity {
    static final String EXTRA_FRAGMENT = "component_fragment";
    static final String EXTRA_ARGS = "component_args";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragment itself and adding again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), getIntent().getStringExtra(EXTRA_FRAGMENT));
            fragment.setArguments(getIntent().getBundleExtra(EXTRA_ARGS));
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, fragment.getClass().getName())
                    .commit();
        }
    }
}
