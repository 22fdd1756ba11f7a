package com.quavomex.brid.windows.widget;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Android key codes to the Windows virtual-key codes the PC takes. Only keys that type no text
 * are here; text reaches the PC as text.
 */
public class KeyCode {
    public static final Map<Integer, Integer> code = new HashMap<>();

    public static synchronized void init() {
        if (!code.isEmpty()) {
            return;
        }
        code.put(KeyEvent.KEYCODE_DEL, 0x08);          // VK_BACK
        code.put(KeyEvent.KEYCODE_TAB, 0x09);          // VK_TAB
        code.put(KeyEvent.KEYCODE_ENTER, 0x0D);        // VK_RETURN
        code.put(KeyEvent.KEYCODE_NUMPAD_ENTER, 0x0D);
        code.put(KeyEvent.KEYCODE_ESCAPE, 0x1B);       // VK_ESCAPE
        code.put(KeyEvent.KEYCODE_PAGE_UP, 0x21);      // VK_PRIOR
        code.put(KeyEvent.KEYCODE_PAGE_DOWN, 0x22);    // VK_NEXT
        code.put(KeyEvent.KEYCODE_MOVE_END, 0x23);     // VK_END
        code.put(KeyEvent.KEYCODE_MOVE_HOME, 0x24);    // VK_HOME
        code.put(KeyEvent.KEYCODE_DPAD_LEFT, 0x25);    // VK_LEFT
        code.put(KeyEvent.KEYCODE_DPAD_UP, 0x26);      // VK_UP
        code.put(KeyEvent.KEYCODE_DPAD_RIGHT, 0x27);   // VK_RIGHT
        code.put(KeyEvent.KEYCODE_DPAD_DOWN, 0x28);    // VK_DOWN
        code.put(KeyEvent.KEYCODE_INSERT, 0x2D);       // VK_INSERT
        code.put(KeyEvent.KEYCODE_FORWARD_DEL, 0x2E);  // VK_DELETE
        for (int i = 0; i < 12; i++) {
            code.put(KeyEvent.KEYCODE_F1 + i, 0x70 + i); // VK_F1..VK_F12
        }
    }
}
