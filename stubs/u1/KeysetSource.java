// Stand-in for the app library's source of keyset material.
package u1;

public interface KeysetSource {

    KeysetMaterial getMaterial();
}
