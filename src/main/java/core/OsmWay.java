package core;

import java.util.ArrayList;
import java.util.List;

/**
 * A way of OpenStreetMap data: its id, its name and the ids of its nodes, in order.
 */
public class OsmWay {
    public String id;
    public String name;
    public List<Long> nodeRefs = new ArrayList<>();
}
