package app.photo;

public class Playground2 {
    /**
     * Plain mutable holder with public fields and no validation.
     */
    public String name;
    public double latitude;
    public double longitude;
}
