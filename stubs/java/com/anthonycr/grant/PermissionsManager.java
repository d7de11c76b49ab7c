/*
 * Stand-in for PermissionsManager from the Grant permissions library (com.anthonycr.grant): the
 * library is not served here. It asks Android for missing runtime permissions and calls the
 * waiting actions when the activity forwards the answer.
 */
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Requests permissions and keeps the actions waiting for them. The host activity must forward
 * onRequestPermissionsResult to notifyPermissionsChange.
 */
public class PermissionsManager {

    private static final int REQUEST_CODE = 1;

    private static PermissionsManager instance;

    private final List<Pending> pending = new ArrayList<>();

    private PermissionsManager() {
    }

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    /**
     * Calls action.onGranted() at once when every permission is already granted; otherwise asks
     * for the missing ones and keeps the action until the answer is forwarded.
     */
    public void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions, PermissionsResultAction action) {
        Set<String> missing = new LinkedHashSet<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (action != null) {
                action.onGranted();
            }
            return;
        }
        if (action != null) {
            synchronized (this) {
                pending.add(new Pending(action, missing));
            }
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Hands the answer to the waiting actions: a denied permission calls onDenied and drops the
     * action; once all an action waits for are granted, onGranted is called and it is dropped.
     */
    public void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            int count = Math.min(permissions.length, grantResults.length);
            for (int i = 0; i < count; i++) {
                final String permission = permissions[i];
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                Iterator<Pending> it = pending.iterator();
                while (it.hasNext()) {
                    final Pending entry = it.next();
                    if (!entry.waitingFor.contains(permission)) {
                        continue;
                    }
                    if (granted) {
                        entry.waitingFor.remove(permission);
                        if (entry.waitingFor.isEmpty()) {
                            it.remove();
                            calls.add(entry.action::onGranted);
                        }
                    } else {
                        it.remove();
                        calls.add(() -> entry.action.onDenied(permission));
                    }
                }
            }
        }
        for (Runnable call : calls) {
            call.run();
        }
    }

    private static final class Pending {

        final PermissionsResultAction action;
        final Set<String> waitingFor;

        Pending(PermissionsResultAction action, Set<String> waitingFor) {
            this.action = action;
            this.waitingFor = waitingFor;
        }
    }
}
