/*
 * Holds three int ids, set once when the class loads.
 */
package app.ids;

/** Attribute resource ids. */
public abstract class ResourceIds {
    public static final int first;
    public static final int second;
    public static final int third;

    static {
        // Set here rather than at declaration, so callers read them at runtime, not inlined.
        first = 2130968625;
        second = 2130968864;
        third = 2130968993;
    }
}
