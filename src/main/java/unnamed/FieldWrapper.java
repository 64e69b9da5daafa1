package unnamed;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * Wraps a field object.
 */
public final class FieldWrapper {
    private final Field field;
    
    public FieldWrapper(Field field) {
        // A null field is rejected here, so toString never dereferences null.
        this.field = Objects.requireNonNull(field);
    }
    
    @Override
    public final String toString() {
        // Return the string representation of the field object.
        return field.toString();
    }
}
