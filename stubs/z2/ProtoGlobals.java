// Stand-in for the key library's globals: the shared default proto registry.
package z2;

import n3.ProtoRegistry;

public final class ProtoGlobals {
    public static final ProtoRegistry defaultRegistry = new ProtoRegistry();
}
