package app.photo;

import java.util.ArrayList;
import java.util.List;

import common.GeoPoint;
import core.OsmNode;

public class Playground {
    /**
     * Plain mutable holder with public fields and no validation.
     */
    public String name;
    public double latitude;
    public double longitude;
    public String id;
    /**
     * The outline of a way, or null for a playground mapped as a single node.
     */
    public List<GeoPoint> path;

    public Playground(double latitude, double longitude, String name, String id, List<OsmNode> nodes) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.id = id;
        if (nodes != null) {
            path = new ArrayList<>();
            for (OsmNode node : nodes) {
                path.add(new GeoPoint(node.lat, node.lon));
            }
        }
    }
}
