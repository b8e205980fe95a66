// Stand-in for Flutter's view utilities: a visitor over views and its focus check.
package io.flutter.util;

import android.view.View;

public final class ViewUtils {

    public interface ViewVisitor {

        boolean run(View view);
    }

    public static boolean hasFocus(View view) {
        return view.hasFocus();
    }
}
