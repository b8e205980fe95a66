// Stand-in for the printing plugin's channel wrapper: it holds the Flutter method channel.
package printing;

import io.flutter.plugin.common.MethodChannel;

public class Channel {
    public final MethodChannel methodChannel;

    public Channel(MethodChannel methodChannel) {
        this.methodChannel = methodChannel;
    }
}
