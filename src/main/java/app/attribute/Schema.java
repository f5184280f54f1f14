/*
 * Holds the registry that attributes are resolved against, fixed when the schema is constructed.
 */
package app.attribute;

/**
 * The schema attributes are resolved against. It holds the registry of known keys.
 */
final class Schema {

    private final Registry registry;

    Schema(Registry registry) {
        this.registry = registry;
    }

    Registry getRegistry() {
        return registry;
    }
}
