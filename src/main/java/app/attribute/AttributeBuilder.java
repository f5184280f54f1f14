package app.attribute;

// tag::description[]
/**
 * Builder for an {@link Attribute}.
 */
// end::description[]
abstract class AttributeBuilder {

    /**
     * The manager that guards changes to this builder and is notified of them.
     */
    final AttributeManager manager;

    final NameMapper mapper;

    /**
     * Boxed flags stay null until a setter runs, so the getters can tell "never set" apart from
     * false.
     */
    private Boolean required;
    private AttributeName name;
    private KeyGroup constraints;
    private Boolean visible;
    private Attribute.ValueProvider valueProvider;
    private NameMapper converter;
    private boolean locked;

    /**
     * The manager and mapper are stored as given and stay fixed for the life of the builder.
     */
    AttributeBuilder(AttributeManager manager, NameMapper mapper) {
        this.manager = manager;
        this.mapper = mapper;
    }

    /**
     * Sets the name of the {@link Attribute} being created by this builder.
     * @param name The name to use.
     * @return The same builder instance, not {@code null}.
     * @see #getName()
     */
    public AttributeBuilder name(AttributeName name) {
        // Locking on the manager makes each assignment and its change notice one step for other
        // threads that also lock it. The notice comes after the assignment, so a listener already
        // sees the new value.
        synchronized (manager) {
            this.name = name;
            manager.notifyChanged();
            return this;
        }
    }

    // tag::description[]
    /**
     * Sets whether the {@link Attribute} being created by this builder will have a value that is required.
     * @param required {@code true} if the value of the {@link Attribute} created from this builder is required,
     * {@code false} otherwise.
     * @return The same builder instance, not {@code null}.
     * @see #getRequired()
     */
    // end::description[]
    public AttributeBuilder required(boolean required) {
        synchronized (manager) {
            this.required = required;
            manager.notifyChanged();
            return this;
        }
    }

    // tag::description[]
    /**
     * Sets whether the {@link Attribute} being created by this builder will be visible.
     * @param visible {@code true} to make the {@link Attribute} visible when created.
     * @return The same builder instance, not {@code null}.
     * @see #getVisible()
     */
    // end::description[]
    public AttributeBuilder visible(boolean visible) {
        synchronized (manager) {
            this.visible = visible;
            manager.notifyChanged();
            return this;
        }
    }

    /**
     * Gets whether this builder has been locked.
     * @return {@code true} if the builder is locked, {@code false} otherwise.
     */
    boolean isLocked() {
        return locked;
    }

    /**
     * Returns null until name(AttributeName) has been called.
     */
    AttributeName getName() {
        return name;
    }

    /**
     * Gets the constraints for attributes.
     * @return A constraint group or {@code null} if none were set.
     */
    public KeyGroup getConstraints() {
        return constraints;
    }

    /**
     * Gets whether the {@link Attribute} being configured by this builder should be visible.
     * @return The visibility that was set, or {@code null} if none was set.
     * @see #visible(boolean)
     */
    Boolean getVisible() {
        return visible;
    }

    /**
     * Nothing in this class assigns the converter or value provider, so both getters return null
     * here.
     */
    NameMapper getConverter() {
        return converter;
    }

    Attribute.ValueProvider getValueProvider() {
        return valueProvider;
    }

    /**
     * Gets whether the {@link Attribute} created should have a required value.
     * @return The required flag that was set, or {@code null} if none was set.
     * @see #required(boolean)
     */
    Boolean getRequired() {
        return required;
    }
}
