/*
 * Copies a builder's name, required and visible flags, constraints and value provider into final
 * fields once, through of. Values the builder's getters would return later are not picked up.
 * isHidden always returns false, and resolve hands back the given defaults unchanged, whatever
 * schema and context are passed.
 */
package app.attribute;

/**
 * The settings taken from a builder when it is built. A builder cannot hide an attribute.
 */
final class AttributeSettings implements AttributeOptions {

    private final AttributeName name;
    private final Boolean required;
    private final Boolean visible;
    private final KeyGroup constraints;
    private final Attribute.ValueProvider valueProvider;

    /**
     * Each builder getter is read once, and its result is stored as returned, including null for a
     * flag left unset.
     */
    private AttributeSettings(AttributeBuilder builder) {
        name = builder.getName();
        required = builder.getRequired();
        visible = builder.getVisible();
        constraints = builder.getConstraints();
        valueProvider = builder.getValueProvider();
    }

    static AttributeSettings of(AttributeBuilder builder) {
        return new AttributeSettings(builder);
    }

    /**
     * A schema carries no settings of its own, so the defaults are the resolved options.
     */
    static AttributeOptions resolve(Schema schema, AttributeOptions defaults, AttributeContext context) {
        return defaults;
    }

    @Override
    public AttributeName getName() {
        return name;
    }

    @Override
    public Boolean getRequired() {
        return required;
    }

    @Override
    public Boolean getVisible() {
        return visible;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public KeyGroup getConstraints() {
        return constraints;
    }

    @Override
    public Attribute.ValueProvider getValueProvider() {
        return valueProvider;
    }
}
