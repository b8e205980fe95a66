// Stand-in for the widget library's action menu presenter: its root menu and optional callback.
package widget;

import menu.MenuBuilder;
import menu.MenuPresenterCallback;

public class ActionMenuPresenter {
    public final MenuBuilder menu;
    public final MenuPresenterCallback callback;

    public ActionMenuPresenter(MenuBuilder menu, MenuPresenterCallback callback) {
        this.menu = menu;
        this.callback = callback;
    }
}
