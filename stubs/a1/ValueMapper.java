// Stand-in for the app library's one-argument function.
package a1;

public interface ValueMapper {

    Object apply(Object obj);
}
