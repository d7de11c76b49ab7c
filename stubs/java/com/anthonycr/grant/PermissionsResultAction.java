/*
 * Stand-in for PermissionsResultAction from the Grant permissions library (com.anthonycr.grant):
 * the library is not served here. Written from how the app calls it.
 */
package com.anthonycr.grant;

/** What to do once requested permissions are granted, or when one is denied. */
public abstract class PermissionsResultAction {

    public PermissionsResultAction() {
    }

    /** All requested permissions are granted. */
    public abstract void onGranted();

    /** The given permission was denied; no further call follows for this request. */
    public abstract void onDenied(String permission);
}
