// Stand-in for the key library's key parser: turns a serialized key into a key object.
package y4;

import java.security.GeneralSecurityException;

import r4.KeyObject;

public interface KeyParser {

    KeyObject parseKey(SerializedKey serialized) throws GeneralSecurityException;
}
