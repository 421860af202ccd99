package com.torvaren.app.client.util;

import android.view.View;
import android.view.WindowInsets;

public final class ViewUtils {

    private ViewUtils() {
    }

    /** Keeps the view's content clear of the system bars by padding it with their insets. */
    public static void applyInsets(View view) {
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return insets;
            }
        });
        view.requestApplyInsets();
    }
}
