/*
 * Static wrappers over the platform's permission calls. checkPermission tests this process's own
 * pid and uid. requestPermissions forwards to Activity.requestPermissions, whose answer arrives
 * later in onRequestPermissionsResult with the same requestCode.
 */
package compat;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public final class PermissionHelper {
    /**
     * Returns 0 (PERMISSION_GRANTED) when this process holds the permission, -1 otherwise.
     */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
