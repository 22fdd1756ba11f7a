/*
 * Checks that the factory reuses fragments only for the classes passed to its constructor. Two
 * instantiate calls return the same Registered object but a new Other each time.
 */
package com.quavomex.brid.windows;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MenuFragmentFactoryTest {

    public static class Registered extends Fragment {
    }

    public static class Other extends Fragment {
    }

    @Test
    public void keepsOneFragmentPerRegisteredClassOnly() {
        MenuFragmentFactory factory = new MenuFragmentFactory(Registered.class);
        ClassLoader loader = getClass().getClassLoader();
        assertSame(factory.instantiate(loader, Registered.class.getName()),
                factory.instantiate(loader, Registered.class.getName()));
        assertNotSame(factory.instantiate(loader, Other.class.getName()),
                factory.instantiate(loader, Other.class.getName()));
    }
}
