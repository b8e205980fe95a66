// Stand-in for the key library's default key manager component.
package x2;

import app.scoring.Component;

public final class DefaultKeyManager implements Component {
}
