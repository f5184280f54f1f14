package app.attribute;

/**
 * The one an attribute value is asked for.
 */
public interface Actor {
}
