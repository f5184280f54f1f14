/*
 * Resolves an attribute's settings once, when it is built, and keeps them in final fields. The
 * constructor hands the schema, default options and context to AttributeSettings.resolve, then
 * fills each gap with a fallback: the key's id for the name, false for required. Visibility is
 * false if the options say hidden; otherwise a constraint group decides it through the schema's
 * registry, and failing that the set visibility or true. Values are read through the optional
 * value provider, and subclasses supply the key.
 */
package app.attribute;

import app.core.util.lang.Checks;

abstract class BaseAttribute<D> implements Attribute<D> {
    final Schema schema;
    final AttributeContext context;
    private final AttributeName name;
    private final boolean required;
    private final boolean visible;
    private final Attribute.ValueProvider valueProvider;

    BaseAttribute(
            Schema schema,
            AttributeOptions defaultValues,
            AttributeDefinition<?, ?> attribute,
            AttributeKey<D> key,
            AttributeContext context) {
        Checks.notNull(schema, "schema");
        this.schema = schema;
        Checks.notNull(key, "key");
        this.context = context;
        AttributeOptions values = AttributeSettings.resolve(schema, defaultValues, this.context);

        // If the options give no name and the key's id is null too, firstNonNull throws
        // IllegalArgumentException.
        name = firstNonNull(values.getName(), key.getId());
        required = firstNonNull(values.getRequired(), false);
        KeyGroup constraints = values.getConstraints();
        // A hidden attribute is never visible.
        if (values.isHidden()) {
            visible = false;
        } else {
            if (constraints != null) {
                // With constraints present, only applyConstraints decides, so any visibility set
                // in the options is not consulted.
                visible = applyConstraints(constraints, schema, attribute, context);
            } else {
                visible = firstNonNull(values.getVisible(), true);
            }
        }
        valueProvider = values.getValueProvider();
    }

    /**
     * Checks the arguments in order and returns the first non-null one, so (null, "a") gives "a".
     * All-null or empty input throws.
     */
    static <T> T firstNonNull(T... values) {
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        throw new IllegalArgumentException("Values must contain at least a single non-null value.");
    }

    /**
     * An empty group passes, since the loop never runs. One key with no generator under its id
     * makes the whole group fail.
     */
    static boolean applyConstraints(KeyGroup keys, Schema schema, AttributeDefinition<?, ?> attribute,
            AttributeContext context) {
        // Holds when every constraint key is matched by the registry's generator under its id.
        for (AttributeKey<?> key : keys.getKeys()) {
            TypedKey<?> generator = schema.getRegistry().getGenerator(key.getId());
            if (generator == null || !generator.matches(key)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object getValue(Actor actor, AttributeValue<?, ?> value) {
        // Gives null when no provider was configured.
        return valueProvider != null ? valueProvider.provide(actor, value) : null;
    }

    public abstract AttributeKey<D> getKey();

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public AttributeName getName() {
        return name;
    }

    @Override
    public String toString() {
        // Gives the simple class name, then the key in braces, then '@' and the hash code in hex.
        return getClass().getSimpleName() + "{" + getKey() + '}' + '@' +
                Integer.toHexString(hashCode());
    }
}
