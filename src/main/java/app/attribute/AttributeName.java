/*
 * Wraps the text of an attribute name and takes equality, hash code and order from that text.
 * Names therefore work as map keys and sort in case-sensitive String order. Each call to of makes
 * a new instance, so compare names with equals, not ==.
 */
package app.attribute;

/**
 * The name of an attribute, also used as the id of its keys. Names are equal when their text is.
 */
public final class AttributeName implements Comparable<AttributeName> {

    private final String value;

    private AttributeName(String value) {
        this.value = value;
    }

    public static AttributeName of(String value) {
        return new AttributeName(value);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof AttributeName && value.equals(((AttributeName) object).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public int compareTo(AttributeName other) {
        return value.compareTo(other.value);
    }

    @Override
    public String toString() {
        return value;
    }
}
