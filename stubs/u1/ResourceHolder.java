// Stand-in for the app library's holder of one resource.
package u1;

public final class ResourceHolder {
    public final Object resource;

    public ResourceHolder(Object resource) {
        this.resource = resource;
    }
}
