package org.priratra.hdms.commons;

/**
 * Implemented by specific transformation types to compute a transformed value
 * for a holding area field.
 */
public interface FieldTransformer {

    /**
     * @param field  the field to transform the value of
     * @return String Transformed value
     */
    String transform(FieldBase field);
}
