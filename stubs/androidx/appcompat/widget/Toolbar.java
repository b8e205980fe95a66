// Stand-in for AppCompat's Toolbar.
package androidx.appcompat.widget;

/**
 * Empty here, unlike AppCompat's Toolbar, which is a view group.
 */
public class Toolbar {
}
