/*
 * Registers a back callback at default priority with a window's OnBackInvokedDispatcher, which
 * exists from API 33.
 */
package r;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackRegistrar {
  public static void registerCallback(OnBackInvokedDispatcher dispatcher, BackInvokedCallback callback) {
    dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
  }
}
