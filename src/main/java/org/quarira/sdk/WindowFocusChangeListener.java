package org.quarira.sdk;

/**
 * @see Activity#onWindowFocusChanged
 */
public interface WindowFocusChangeListener {

  /**
   * Called when the current {@link Window} of the activity gains or loses focus.
   * @see Activity#onWindowFocusChanged
   *
   * @param hasFocus Whether the window of this activity has focus.
   */
  public void onWindowFocusChange(boolean hasFocus);
  
}
