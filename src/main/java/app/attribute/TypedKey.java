/*
 * Pairs an AttributeName id with a Class, created through the static factories; the constructor
 * rejects a null id. Two keys are equal only if both are exactly TypedKey, their ids are equal and
 * their types are the same Class object. matches admits only TypedKey arguments and then defers to
 * isSameKey. compareTo orders TypedKeys by id, then type, and puts them before any other key kind.
 */
package app.attribute;

import app.core.util.lang.Checks;

public final class TypedKey<D> extends AttributeKey<D> {

    private TypedKey(AttributeName id, Class<? extends D> type) {
        super(Checks.notNull(id, "id"), type);
    }

    public static TypedKey<String> ofString(AttributeName name) {
        return of(name, String.class);
    }

    public static <T> TypedKey<T> of(AttributeName name, Class<? extends T> type) {
        return new TypedKey<>(name, type);
    }

    /**
     * Returns true if the specified object is a key of this type and it's equivalent to this type.
     * @param object The object to test.
     * @return {@code true} if the specified object equals this.
     */
    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (object == null || object.getClass() != TypedKey.class) {
            return false;
        }
        AttributeKey<?> other = (TypedKey<?>) object;
        return this.id.equals(other.id) && this.type == other.type;
    }

    @Override
    public int hashCode() {
        // Gives type.hashCode() * 17 plus the id's hash, built from the same two fields that
        // equals compares.
        int result = type.hashCode() * 17;
        return id == null ? result : result + id.hashCode();
    }

    @Override
    public boolean matches(AttributeKey<?> attribute) {
        if (attribute == null) {
            return false;
        }
        if (!(attribute instanceof TypedKey<?>)) {
            return false;
        }
        return isSameKey(attribute);
    }

    @Override
    public String toString() {
        return "{AttributeKey " + this.id + ", D:" + this.type + "}";
    }

    @Override
    public int compareTo(AttributeKey<?> other) {
        if (other == this) {
            return 0;
        }
        if (!(other instanceof TypedKey<?>)) {
            // Any key that is not a TypedKey sorts after this one.
            return -1;
        }
        int id = AttributeKey.compareIds(this.id, other.id);
        if (id != 0)
            return id;
        // Reached only when the ids compare equal, so the type only breaks ties.
        return AttributeKey.compareTypes(type, other.type);
    }
}
