/*
 * Declares person operations: searching returns id-and-property references built from the named
 * properties, while full Person records are loaded by id and saved.
 */
package com.bravinix.cpms.service

import com.bravinix.cpms.model.Person
import com.bravinix.cpms.model.PersonReference

public interface PersonManager {

    List<PersonReference> findPersonReferences(
            final QueryMetaData queryMetaData,
            String... searchPropertyNames
    )

    Person loadPerson(Long personId)

    Person savePerson(Person person)
}
