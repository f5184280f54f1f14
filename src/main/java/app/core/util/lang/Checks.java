/*
 * Static argument checks; notNull returns its argument, so a check can sit inside an assignment or
 * a call.
 */
package app.core.util.lang;

/**
 * Argument checks shared by the library pieces.
 */
public final class Checks {

    private Checks() {
    }

    /**
     * Returns the value, or throws NullPointerException naming the argument when it is null.
     */
    public static <T> T notNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
        return value;
    }
}
