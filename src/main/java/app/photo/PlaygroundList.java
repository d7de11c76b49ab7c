/*
 * Plain holder pairing a name with a mutable list of Long ids.
 */
package app.photo;

import java.util.ArrayList;
import java.util.List;

public class PlaygroundList {
    public String name;
    public List<Long> ids = new ArrayList<>();
}
