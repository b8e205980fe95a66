// Stand-in for the menu library's popup a submenu is opened from.
package menu;

public class MenuPopup {
}
