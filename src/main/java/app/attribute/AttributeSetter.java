package app.attribute;

/**
 * Each setter returns a builder so calls can be chained. Implementations may narrow the return
 * type.
 */
public interface AttributeSetter {

    // tag::description[]
    /**
     * Sets whether the {@link Attribute} being created by this builder will have a value that is required.
     * @param required {@code true} if the value of the {@link Attribute} created from this builder is required,
     * {@code false} otherwise.
     * @return The same builder instance, not {@code null}.
     */
    // end::description[]
    public AttributeSetter setRequired(boolean required);

    // tag::description[]
    /**
     * Sets whether the {@link Attribute} being created by this builder will be visible.
     * @param visible {@code true} to make the {@link Attribute} visible when created.
     * @return The same builder instance, not {@code null}.
     */
    // end::description[]
    public AttributeSetter setVisible(boolean visible);


}
