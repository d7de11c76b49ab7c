/*
 * Holds one fixed int resource id, assigned once in a static initializer.
 */
package app.photo;

public final class ResourceIds {
    public static final int resId;

    static {
        resId = 0x7F08000D;
    }
}
