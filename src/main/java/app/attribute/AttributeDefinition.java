package app.attribute;

/**
 * The definition of an attribute as registered in a {@link Registry}.
 */
interface AttributeDefinition<D, V> {
}
