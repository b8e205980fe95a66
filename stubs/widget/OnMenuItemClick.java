// Stand-in for the widget library's menu callback of an action menu view.
package widget;

import android.view.MenuItem;

import menu.MenuBuilder;

public interface OnMenuItemClick {
    void onMenuClosed(MenuBuilder menu);

    boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem);
}
