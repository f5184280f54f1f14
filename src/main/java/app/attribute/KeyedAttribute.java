/*
 * Binds one attribute key to the resolution done in BaseAttribute. It passes the key to the super
 * constructor and also keeps it, typed as AttributeKey<D>, for getKey.
 */
package app.attribute;

/**
 * The attribute of one key, resolved by {@link BaseAttribute}.
 */
final class KeyedAttribute<D> extends BaseAttribute<D> {

    private final AttributeKey<D> key;

    KeyedAttribute(Schema schema, AttributeOptions defaultValues, AttributeDefinition<?, ?> attribute,
            AttributeKey<D> key, AttributeContext context) {
        super(schema, defaultValues, attribute, key, context);
        this.key = key;
    }

    @Override
    public AttributeKey<D> getKey() {
        return key;
    }
}
