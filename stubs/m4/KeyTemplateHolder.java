// Stand-in for the key library's key template holder.
package m4;

public final class KeyTemplateHolder {
}
