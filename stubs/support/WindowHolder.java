// Stand-in for the support library's window insets helper: it holds a window and its insets
// controller, each of which may be null.
package support;

public class WindowHolder {
    public Object window;
    public Object insetsController;

    public WindowHolder(Object window, Object insetsController) {
        this.window = window;
        this.insetsController = insetsController;
    }

    /** The kind only picks the holder's role; a holder made this way holds nothing yet. */
    public WindowHolder(int kind) {
    }
}
