/*
 * Exposes the AttributeBuilder setters through AttributeSetter and returns the concrete type, so a
 * chain of calls can end in build().
 */
package app.attribute;

final class DefaultBuilder extends AttributeBuilder implements AttributeSetter {
    DefaultBuilder(AttributeManager manager, NameMapper mapper) {
        super(manager, mapper);
    }

    @Override
    public DefaultBuilder setRequired(boolean required) {
        // The super call already locks the manager and notifies it; this method only narrows the
        // return type.
        super.required(required);
        return this;
    }

    @Override
    public DefaultBuilder setVisible(boolean visible) {
        super.visible(visible);
        return this;
    }

    AttributeSettings build() {
        return AttributeSettings.of(this);
    }
}
