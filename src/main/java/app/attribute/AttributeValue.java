package app.attribute;

/**
 * A value of an attribute, handed to a value provider.
 */
public interface AttributeValue<D, V> {
}
