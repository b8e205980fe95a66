// Stand-in for the app library's one-argument consumer.
package l4;

public interface KeyCodec {

    void accept(Object obj);
}
