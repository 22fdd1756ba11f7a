/*
 * Caches one fragment instance per class registered in the constructor and returns that instance
 * on later requests. Any other class is built fresh by the default factory.
 */
package com.quavomex.brid.windows;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuFragmentFactory extends FragmentFactory {

    protected final List<String> classNames = new ArrayList<>();
    protected final Map<String, Fragment> menus = new HashMap<String, Fragment>();

    @SafeVarargs
    public MenuFragmentFactory(Class<? extends Fragment>... fragments) {
        // A null array leaves the list empty, so every request falls through to the default
        // factory.
        if (fragments == null) {
            return;
        }
        for (Class<? extends Fragment> fragment : fragments) {
            classNames.add(fragment.getName());
        }
    }

    @Override
    public Fragment instantiate(ClassLoader classLoader, String className) {
        // A registered class requested twice yields the same fragment object both times.
        if (classNames.contains(className)) {
            Fragment menu = menus.get(className);
            if (menu == null) {
                menu = super.instantiate(classLoader, className);
            }
            menus.put(className, menu);
            return menu;
        }
        return super.instantiate(classLoader, className);
    }
}
