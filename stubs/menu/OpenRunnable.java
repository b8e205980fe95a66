// Stand-in for the menu library's delayed submenu open: when run, it opens the next entry's menu,
// and does nothing when there is no next entry.
package menu;

public final class OpenRunnable implements Runnable {
    private final MenuEntry next;

    public OpenRunnable(SubMenuController controller, MenuEntry next, MenuPopup popup, MenuBuilder menu) {
        this.next = next;
    }

    @Override
    public void run() {
        if (next != null) {
            next.menu.open = true;
        }
    }
}
