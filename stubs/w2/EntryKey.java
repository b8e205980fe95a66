// Stand-in for the app library's entry key type.
package w2;

public final class EntryKey {
}
