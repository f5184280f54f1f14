/*
 * Answers lookups against three maps supplied by the caller: definitions by plain string name,
 * generator keys by attribute name, and definitions by attribute name. The constructor stores the
 * references it receives. Each getter is a single map get and returns null when nothing is stored,
 * which is the case applyConstraints treats as a failed constraint.
 */
package app.attribute;

import java.util.Map;

class Registry {

    private final Map<String, AttributeDefinition<?, ?>> byName;
    private final Map<AttributeName, TypedKey<?>> generatorsByKey;
    private final Map<AttributeName, AttributeDefinition<?, ?>> attributesByKey;

    Registry(
            Map<String, AttributeDefinition<?, ?>> byName,
            Map<AttributeName, TypedKey<?>> generatorsByKey,
            Map<AttributeName, AttributeDefinition<?, ?>> attributesByKey) {
        this.byName = byName;
        this.generatorsByKey = generatorsByKey;
        this.attributesByKey = attributesByKey;
    }

    TypedKey<?> getGenerator(AttributeName key) {
        return generatorsByKey.get(key);
    }

    AttributeDefinition<?, ?> getAttributeByKey(AttributeName key) {
        return attributesByKey.get(key);
    }

    AttributeDefinition<?, ?> getAttributeByName(String name) {
        return byName.get(name);
    }

}
