// Stand-in for the menu library's submenu: a menu opened from an item of its parent menu.
package menu;

import android.view.MenuItem;

public class SubMenuBuilder extends MenuBuilder {
    public final MenuBuilder parentMenu;
    public final MenuItem parentItem;

    public SubMenuBuilder(MenuBuilder parentMenu, MenuItem parentItem) {
        this.parentMenu = parentMenu;
        this.parentItem = parentItem;
    }

    @Override
    public MenuBuilder getRootMenu() {
        return parentMenu.getRootMenu();
    }
}
