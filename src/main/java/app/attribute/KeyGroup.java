package app.attribute;

import java.util.List;

// tag::description[]
/**
 * A group of attribute keys used as constraints for an attribute.
 */
// end::description[]
public class KeyGroup {

    /**
     * Gets the keys that make up this group.
     * @return The keys in the grouping.
     */
    public List<AttributeKey<?>> getKeys() {
        throw null;
    }
}
