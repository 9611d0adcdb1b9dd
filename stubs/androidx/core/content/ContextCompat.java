/*
 * Stand-in for androidx.core.content.ContextCompat (AndroidX core, an AAR on Google's Maven
 * repository, which cannot be reached here). Only the member the app calls.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
