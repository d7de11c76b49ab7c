/*
 * Lists Overpass API base URLs: one for metadata requests and three interpreter mirrors. Each ends
 * in '?' so query text can be appended.
 */
package app.photo;

public class OverpassEndpoints {
    public static String[] metaEndpoints = new String[] {
            "https://www.overpass-api.de/api/xapi_meta?",
    };

    public static String[] interpreterEndpoints = new String[] {
        "https://lz4.overpass-api.de/api/interpreter?",
        "https://z.overpass-api.de/api/interpreter?",
        "https://overpass.kumi.systems/api/interpreter?"
    };
}
