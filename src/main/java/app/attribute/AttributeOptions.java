/*
 * Read-only view of attribute settings; the boxed Boolean getters let null stand for unset.
 */
package app.attribute;

/**
 * The settings an attribute is resolved from. A null getter result means "not set".
 */
interface AttributeOptions {

    AttributeName getName();

    Boolean getRequired();

    Boolean getVisible();

    boolean isHidden();

    KeyGroup getConstraints();

    Attribute.ValueProvider getValueProvider();
}
