// Stand-in for the menu library's menu builder: a menu that is open or closed.
package menu;

public class MenuBuilder {
    public boolean open;

    public MenuBuilder getRootMenu() {
        return this;
    }

    public void close(boolean closeAllMenus) {
        open = false;
    }
}
