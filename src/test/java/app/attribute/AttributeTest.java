/*
 * Tests typed keys, builder settings, resolved attributes and registry lookups. Options implements
 * AttributeOptions with mutable fields, so each test can set hidden, visible, constraints and a
 * value provider directly. schemaKnowing builds a Schema whose registry holds only the given
 * generators, and resolve wraps options into a KeyedAttribute for the string email key, so
 * visibility outcomes depend on which keys that schema knows.
 */
package app.attribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AttributeTest {

    private static final AttributeName EMAIL = AttributeName.of("email");
    private static final AttributeName AGE = AttributeName.of("age");

    /** Options as a schema hands them over, including what a builder cannot set. */
    private static class Options implements AttributeOptions {
        Boolean visible;
        boolean hidden;
        KeyGroup constraints;
        Attribute.ValueProvider provider;

        public AttributeName getName() { return null; }
        public Boolean getRequired() { return null; }
        public Boolean getVisible() { return visible; }
        public boolean isHidden() { return hidden; }
        public KeyGroup getConstraints() { return constraints; }
        public Attribute.ValueProvider getValueProvider() { return provider; }
    }

    /**
     * Generators are indexed by their id; the registry's other two maps stay empty.
     */
    private static Schema schemaKnowing(TypedKey<?>... generators) {
        Map<AttributeName, TypedKey<?>> byKey = new HashMap<>();
        for (TypedKey<?> generator : generators) {
            byKey.put(generator.getId(), generator);
        }
        return new Schema(new Registry(new HashMap<>(), byKey, new HashMap<>()));
    }

    private static KeyedAttribute<String> resolve(Schema schema, AttributeOptions options) {
        // The remaining constructor arguments are null, so these tests do not depend on them.
        return new KeyedAttribute<>(schema, options, null, TypedKey.ofString(EMAIL), null);
    }

    @Test
    public void typedKeyEqualityHashOrderAndMatches() {
        TypedKey<String> email = TypedKey.ofString(EMAIL);
        // Equality rests on id and type, not instance identity: a separately built but equal name
        // and the same type give an equal key with the same hash.
        TypedKey<String> same = TypedKey.of(AttributeName.of("email"), String.class);
        TypedKey<Integer> emailAsNumber = TypedKey.of(EMAIL, Integer.class);
        TypedKey<String> age = TypedKey.ofString(AGE);

        assertEquals(email, same);
        assertEquals(email.hashCode(), same.hashCode());
        assertNotEquals(email, emailAsNumber);
        assertNotEquals(email, age);
        assertNotEquals(email, null);

        assertEquals(0, email.compareTo(same));
        // With different ids, "age" sorts before "email"; the type only breaks ties between equal
        // ids.
        assertTrue(age.compareTo(email) < 0);
        assertTrue(email.compareTo(age) > 0);
        // Same id: ordered by the type's name, java.lang.Integer before java.lang.String.
        assertTrue(emailAsNumber.compareTo(email) < 0);

        assertTrue(email.matches(same));
        assertFalse(email.matches(emailAsNumber));
        assertFalse(email.matches(age));
        assertFalse(email.matches(null));
    }

    @Test
    public void builderSettingsAndResolvedAttribute() {
        int[] notices = new int[1];
        // The callback fires once per change, so setRequired, setVisible and name together make
        // the count 3.
        DefaultBuilder builder = new DefaultBuilder(() -> notices[0]++, null);
        // Setters return the builder itself, which allows chaining.
        assertSame(builder, builder.setRequired(true).setVisible(false));
        builder.name(AttributeName.of("E-mail"));
        assertEquals(3, notices[0]);

        AttributeSettings settings = builder.build();
        assertEquals(AttributeName.of("E-mail"), settings.getName());
        assertEquals(Boolean.TRUE, settings.getRequired());
        assertEquals(Boolean.FALSE, settings.getVisible());
        assertNull(settings.getConstraints());

        KeyedAttribute<String> attribute = resolve(schemaKnowing(), settings);
        assertEquals(AttributeName.of("E-mail"), attribute.getName());
        assertTrue(attribute.isRequired());
        assertFalse(attribute.isVisible());

        // Nothing set: the name falls back to the key's id, not required, visible, no value.
        attribute = resolve(schemaKnowing(), new DefaultBuilder(() -> { }, null).build());
        assertEquals(EMAIL, attribute.getName());
        assertFalse(attribute.isRequired());
        assertTrue(attribute.isVisible());
        // Without a value provider, getValue returns null.
        assertNull(attribute.getValue(null, null));
    }

    @Test
    public void visibilityAndValue() {
        Schema schema = schemaKnowing(TypedKey.ofString(EMAIL), TypedKey.of(AGE, Integer.class));
        Options options = new Options();

        options.hidden = true;
        options.visible = true;
        options.constraints = new KeyGroup(TypedKey.ofString(EMAIL));
        // hidden wins even though visible is true and the constraint names a key the schema knows.
        assertFalse(resolve(schema, options).isVisible());

        // Not hidden: the constraints decide, whatever the visible setting says.
        options.hidden = false;
        options.visible = false;
        options.constraints = new KeyGroup(TypedKey.ofString(EMAIL), TypedKey.of(AGE, Integer.class));
        // Both constraint keys exist in the schema with matching types, so the attribute is
        // visible despite visible being false.
        assertTrue(resolve(schema, options).isVisible());
        options.visible = true;
        options.constraints = new KeyGroup(TypedKey.ofString(EMAIL), TypedKey.ofString(AGE));
        // AGE as a String does not match the schema's Integer AGE key, so the type mismatch alone
        // makes it invisible.
        assertFalse(resolve(schema, options).isVisible());
        options.constraints = new KeyGroup(TypedKey.ofString(AttributeName.of("phone")));
        // A key the schema does not know also hides the attribute.
        assertFalse(resolve(schema, options).isVisible());
        options.constraints = new KeyGroup();
        // An empty constraint group leaves the attribute visible, even against a schema that knows
        // no keys.
        assertTrue(resolve(schemaKnowing(), options).isVisible());

        Actor actor = new Actor() { };
        // The provider answers only for that exact actor, compared by reference, and gives null to
        // anyone else.
        options.provider = (who, value) -> who == actor ? "ann@example.org" : null;
        assertEquals("ann@example.org", resolve(schema, options).getValue(actor, null));
    }

    @Test
    public void registryLookups() {
        AttributeDefinition<String, String> definition = new AttributeDefinition<String, String>() { };
        TypedKey<String> generator = TypedKey.ofString(EMAIL);
        Map<String, AttributeDefinition<?, ?>> byName = new HashMap<>();
        byName.put("email", definition);
        Map<AttributeName, TypedKey<?>> generators = new HashMap<>();
        generators.put(EMAIL, generator);
        // The three maps are looked up by plain name, by AttributeName for generators, and by
        // AttributeName for definitions.
        Registry registry = new Registry(byName, generators,
                Collections.<AttributeName, AttributeDefinition<?, ?>>singletonMap(EMAIL, definition));

        assertSame(generator, registry.getGenerator(AttributeName.of("email")));
        assertSame(definition, registry.getAttributeByKey(EMAIL));
        assertSame(definition, registry.getAttributeByName("email"));
        // Lookups that find nothing return null rather than throwing.
        assertNull(registry.getGenerator(AGE));
        assertNull(registry.getAttributeByKey(AGE));
        assertNull(registry.getAttributeByName("age"));
        // The maps are not copied: later entries show through.
        byName.put("age", definition);
        assertSame(definition, registry.getAttributeByName("age"));
    }
}
