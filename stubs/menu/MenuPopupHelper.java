// Stand-in for the menu library's cascading popup: the shown entries in order and the handler
// that delayed opens are posted on.
package menu;

import android.os.Handler;

import java.util.List;

public class MenuPopupHelper {
    public final Handler handler;
    public final List<MenuEntry> entries;

    public MenuPopupHelper(Handler handler, List<MenuEntry> entries) {
        this.handler = handler;
        this.entries = entries;
    }
}
