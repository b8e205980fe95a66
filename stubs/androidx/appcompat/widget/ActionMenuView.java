// Stand-in for AppCompat's ActionMenuView: it holds its item click listener in D.
package androidx.appcompat.widget;

import widget.OnMenuItemClick;

public class ActionMenuView {
    public final OnMenuItemClick D;

    public ActionMenuView(OnMenuItemClick listener) {
        this.D = listener;
    }
}
