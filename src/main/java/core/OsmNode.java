package core;

/**
 * A node of OpenStreetMap data as read from an Overpass answer.
 */
public class OsmNode {
    public String id;
    public double lat;
    public double lon;
}
