// Stand-in for the key library's HMAC registration component.
package k3;

import app.scoring.Component;

public final class HmacComponent implements Component {
}
