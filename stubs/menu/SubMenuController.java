// Stand-in for the menu library's hover controller that opens submenus after a delay.
package menu;

public interface SubMenuController {
    void scheduleOpen(MenuBuilder menu, MenuPopup menuPopup);

    void cancelOpen(MenuBuilder menu, MenuPopup menuPopup);
}
