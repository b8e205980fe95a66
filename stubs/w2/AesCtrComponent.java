// Stand-in for the key library's AES-CTR component: the proto registry it uses and its IV size.
package w2;

import app.scoring.Component;

import n3.ProtoRegistry;

public final class AesCtrComponent implements Component {
    public final ProtoRegistry registry;
    public final int ivSizeBytes;

    public AesCtrComponent(ProtoRegistry registry, int ivSizeBytes) {
        this.registry = registry;
        this.ivSizeBytes = ivSizeBytes;
    }
}
