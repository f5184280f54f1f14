/*
 * Describes a resolved attribute: its name, whether it is required and visible, and its value for
 * an actor, which a ValueProvider can supply.
 */
package app.attribute;

/**
 * An attribute resolved from its key and settings.
 */
public interface Attribute<D> {

    Object getValue(Actor actor, AttributeValue<?, ?> value);

    boolean isRequired();

    boolean isVisible();

    AttributeName getName();

    /**
     * Gives the value of an attribute for an actor.
     */
    interface ValueProvider {
        Object provide(Actor actor, AttributeValue<?, ?> value);
    }
}
