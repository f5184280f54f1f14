package app.attribute;

/**
 * Maps attribute names for a builder; the builder only stores it.
 */
interface NameMapper {
}
