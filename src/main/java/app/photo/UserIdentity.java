/*
 * Static helpers for user identity and visited state, plus small intent, media-scan and hashing
 * utilities. The user id comes from a server once, then is cached in the app preferences. The
 * visited playground ids are loaded lazily into a static set and persisted to a separate
 * preferences file. markVisited and isVisited hold visitedLock while loading or touching that set.
 * Each new visit is saved, broadcast and reported to BackupManager.
 */
package app.photo;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import app.http.HttpHelper;

public class UserIdentity {
    public static void markVisited(Context context, String id) {
        // A null id is ignored, so nothing is stored, broadcast or backed up.
        if(id == null) return;

        synchronized (visitedLock) {
            loadVisited(context);

            // A duplicate id returns without writing, broadcasting or notifying backup.
            if (!visitedPlaygrounds.contains(id)) {
                visitedPlaygrounds.add(id);
                // Writes the whole in-memory set; apply saves it asynchronously.
                getVisitedPrefs(context).edit().putStringSet("playgrounds", visitedPlaygrounds).apply();

                // The action is the package name plus a suffix, so receivers must register for
                // that exact string.
                context.sendBroadcast(new Intent(context.getPackageName() + ".VISITED_PLAYGROUNDS_CHANGED"));
                BackupManager mgr = new BackupManager(context);
                mgr.dataChanged();
            }
        }
    }

    public static void scanMediaFile(Context context, File mediaFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        Uri contentUri = Uri.fromFile(mediaFile);
        mediaScanIntent.setData(contentUri);

        context.sendBroadcast(mediaScanIntent);
    }

    public static SharedPreferences getAppPrefs(Context context) {
        return context.getSharedPreferences("com.prilelia.playgroundsmap", Context.MODE_PRIVATE);
    }

    public static String getOrCreateUserId(Context context) throws IOException {
        String storedId = getStoredUserId(context);

        // Only the first call with no stored id goes to the network. If post or readTree throws
        // IOException, nothing is stored.
        if(storedId == null) {
            String response = HttpHelper.post("https://server.example/PlaygroundsServer/rest/playgrounds/createuser", "{}");

            ObjectMapper om = new ObjectMapper();
            JsonNode node = om.readTree(response);
            storedId = node.get("id").getTextValue();

            SharedPreferences prefs = getAppPrefs(context);
            // Saved under "userId", the key that getStoredUserId reads back.
            prefs.edit().putString("userId", storedId).apply();
            BackupManager mgr = new BackupManager(context);
            mgr.dataChanged();
        }

        return storedId;
    }

    public static String getStoredUserId(Context context) {
        SharedPreferences storage = getAppPrefs(context);
        return storage.getString("userId", null);
    }

    private static final Object visitedLock = new Object();
    /**
     * Null until the first load. After that, this in-memory copy is used and the preferences are
     * not re-read.
     */
    private static Set<String> visitedPlaygrounds;

    public static SharedPreferences getVisitedPrefs(Context context) {
        return context.getSharedPreferences("com.prilelia.playgroundsmap.visited", Context.MODE_PRIVATE);
    }

    protected static void loadVisited(Context context) {
        if(visitedPlaygrounds == null) {
            // Copied into a new HashSet so later adds change this copy rather than the set object
            // the preferences returned.
            visitedPlaygrounds = new HashSet<>(getVisitedPrefs(context).getStringSet("playgrounds", new HashSet<String>()));
        }
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
        return activities != null && activities.size() > 0;
    }

    public static boolean isVisited(Context context, String id) {
        synchronized (visitedLock) {
            loadVisited(context);
            return visitedPlaygrounds.contains(id);
        }
    }

    /**
     * Returns null if SHA-256 or UTF-8 is unavailable, and a null argument throws
     * NullPointerException.
     */
    public static String sha256Hex(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data.getBytes("UTF-8"));
            // Signum 1 reads the digest as a positive number, and the zero padding below keeps
            // leading zero bytes in the output.
            byte[] result = digest.digest();

            // format the digest as 64 hex digits
            return String.format("%064x", new BigInteger(1, result));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }
}
