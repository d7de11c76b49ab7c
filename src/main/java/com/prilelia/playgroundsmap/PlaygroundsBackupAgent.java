/*
 * Registers the app's two shared-preferences files with Android backup under the keys "prefs" and
 * "prefs_visited", so both are backed up and restored.
 */
package com.prilelia.playgroundsmap;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class PlaygroundsBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        addHelper("prefs", new SharedPreferencesBackupHelper(this, "com.prilelia.playgroundsmap"));
        addHelper("prefs_visited", new SharedPreferencesBackupHelper(this, "com.prilelia.playgroundsmap.visited"));
    }
}
