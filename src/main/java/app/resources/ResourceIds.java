/*
 * Holds two public static int IDs; they are not final, so any code can reassign them at runtime.
 */
package app.resources;

public abstract class ResourceIds {

    public static int firstResourceId = 2131361968;
    public static int secondResourceId = 2131362036;
}
