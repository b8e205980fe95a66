// Stand-in for the menu library's cascading popup entry: one shown menu.
package menu;

public class MenuEntry {
    public final MenuBuilder menu;

    public MenuEntry(MenuBuilder menu) {
        this.menu = menu;
    }
}
