package app.attribute;

/**
 * The context an attribute is resolved in.
 */
interface AttributeContext {
}
