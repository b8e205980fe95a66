// Stand-in for the menu library's presenter callback.
package menu;

public interface MenuPresenterCallback {
    boolean canSelect(MenuBuilder subMenu);

    void onMenuModeChange(MenuBuilder menu, boolean allMenusClosing);
}
