// Stand-in for the key library's proto serialization registry.
package n3;

public final class ProtoRegistry {
}
