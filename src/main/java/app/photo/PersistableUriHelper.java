/*
 * Keeps access to the URI in a returned Intent across restarts. It asks the ContentResolver to
 * persist only the read and write grants that the Intent itself carries.
 */
package app.photo;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PersistableUriHelper {

    public static void takePersistableUri(Intent intent, ContentResolver contentResolver) {
        int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        contentResolver.takePersistableUriPermission(intent.getData(), takeFlags);
    }

}
