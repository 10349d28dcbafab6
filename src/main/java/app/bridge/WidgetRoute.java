package app.bridge;

/**
 * The route of one widget tap; at and locationKey are kept only for sky and horizon taps.
 */
public final class WidgetRoute {
    public final String route;
    public final long at;
    public final String locationKey;

    public WidgetRoute(String route, long at, String locationKey) {
        this.route = route;
        this.at = at;
        this.locationKey = locationKey;
    }
}
