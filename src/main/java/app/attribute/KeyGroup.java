package app.attribute;

import java.util.Arrays;
import java.util.List;

// tag::description[]
/**
 * A group of attribute keys used as constraints for an attribute.
 */
// end::description[]
public class KeyGroup {

    private final List<AttributeKey<?>> keys;

    public KeyGroup(AttributeKey<?>... keys) {
        this.keys = Arrays.asList(keys);
    }

    /**
     * Gets the keys that make up this group.
     * @return The keys in the grouping.
     */
    public List<AttributeKey<?>> getKeys() {
        return keys;
    }
}
