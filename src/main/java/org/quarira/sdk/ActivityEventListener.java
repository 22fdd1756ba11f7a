package org.quarira.sdk;

import android.app.Activity;
import android.content.Intent;

/**
 * Interface to implement if you wish to get the onActivityResult callback
 */
public interface ActivityEventListener {

  /**
   * Called when an activity you launched exits, giving you the requestCode you started it with, the resultCode it returned, and any additional data from it.
   * @param activity The Activity hosting the module.
   * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
   * @param resultCode The integer result code returned by the child activity through its setResult().
   * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
   */
  public void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data);

  /**
   * Counterpart to Activity#onNewIntent. Every implementor must provide it alongside
   * onActivityResult, since the interface gives no default.
   */
  public void onNewIntent(Intent intent);
}
