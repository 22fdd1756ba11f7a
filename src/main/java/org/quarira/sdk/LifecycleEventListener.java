package org.quarira.sdk;

/**
 * Interface to implement if you wish to get the on{Pause,Resume,Destroy} callbacks
 */
public interface LifecycleEventListener {

  /**
   * Called either when the host activity receives a resume event (e.g. {@link Activity#onResume}
   * or when a module is initialized while the host activity is already resumed. This
   * may be called very frequently - e.g. any time an overlapping activity (such as a dialog) is
   * removed from the foreground.
   */
  public void onHostResume();

  /**
   * Called when the host activity receives a pause event, e.g. {@link Activity#onPause}
   */
  public void onHostPause();

  /**
   * Called when the host activity's view surface is being destroyed, e.g {@link Activity#onDestroy}.
   * This is where the module can do any static state cleanup to prevent leaks.
   */
  public void onHostDestroy();
  
}
