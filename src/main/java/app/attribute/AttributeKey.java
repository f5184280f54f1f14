/*
 * Holds an attribute's name as its id and the class of its values, and leaves matching to
 * subclasses through matches. The helpers give subclasses fixed rules. isSameKey needs equal ids
 * and the identical Class object. compareIds orders by name text, and compareTypes orders classes
 * by their qualified name text, so subclass and supertype get no special order.
 */
package app.attribute;

/**
 * A key of an attribute: its id and the type of its values. Subclasses decide equality, order and
 * which keys they match.
 */
public abstract class AttributeKey<D> implements Comparable<AttributeKey<?>> {

    final AttributeName id;
    final Class<? extends D> type;

    AttributeKey(AttributeName id, Class<? extends D> type) {
        this.id = id;
        this.type = type;
    }

    public AttributeName getId() {
        return id;
    }

    /**
     * Returns true if the given key stands for the same attribute as this one.
     */
    public abstract boolean matches(AttributeKey<?> attribute);

    /**
     * The same key: equal ids and the very same type.
     */
    boolean isSameKey(AttributeKey<?> other) {
        return id.equals(other.id) && type == other.type;
    }

    static int compareIds(AttributeName first, AttributeName second) {
        return first.compareTo(second);
    }

    static int compareTypes(Class<?> first, Class<?> second) {
        return first.getName().compareTo(second.getName());
    }
}
