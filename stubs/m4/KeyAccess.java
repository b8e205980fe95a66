// Stand-in for the key library's key access levels.
package m4;

public enum KeyAccess {
    DEFAULT
}
