/*
 * Pairs a person id with a property map that cannot be changed through it.
 */
package com.bravinix.cpms.model

class PersonReference implements Serializable {
    final Long personId
    final Map<String, Object> propertyMap

    public PersonReference(Long personId, Map<String, Object> propertyMap) {
        this.personId = personId
        // Map changes are blocked through this reference; a null map fails here.
        this.propertyMap = propertyMap.asImmutable()
    }
}
