/*
 * Pads the view by the combined system bars and keyboard insets (the WindowInsets.Type API exists
 * from API 30). Returning CONSUMED stops the insets from reaching child views.
 */
package r;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
  @Override
  public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
    Insets safeInsets =
        insets.getInsets(
            WindowInsets.Type.systemBars()
                | WindowInsets.Type.ime());
    view.setPadding(
        safeInsets.left,
        safeInsets.top,
        safeInsets.right,
        safeInsets.bottom);
    return WindowInsets.CONSUMED;
  }
}
