// Stand-in for the app library's precondition checks.
package a1;

public final class Checks {

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
