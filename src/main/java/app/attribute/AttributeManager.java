/*
 * Declares the single callback builders invoke after they change.
 */
package app.attribute;

/**
 * Guards a builder (builders lock on it) and is told of each change.
 */
interface AttributeManager {

    void notifyChanged();
}
