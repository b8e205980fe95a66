// Stand-in for AppCompat's ActionMenuView: it holds its item click listener.
package androidx.appcompat.widget;

import widget.OnMenuItemClick;

public class ActionMenuView {
    public final OnMenuItemClick onMenuItemClickListener;

    /**
     * Built from its listener here, unlike AppCompat's ActionMenuView, a view built from a Context
     * whose listener is set afterwards.
     */
    public ActionMenuView(OnMenuItemClick listener) {
        this.onMenuItemClickListener = listener;
    }
}
