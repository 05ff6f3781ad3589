/*
 * JPA entity storing a person's name, contact details and address, keyed by a database-generated
 * id and guarded by an optimistic-locking version.
 */
package com.bravinix.cpms.model

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Version

@Entity
class Person implements Serializable{
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id
    @Version
    @Column(name = "OPTLOCK")
    Long version

    String firstName = ""
    String lastName = ""
    String email = ""
    String phoneNumber = ""
    String streetAddress = ""
    /**
     * Starts null, unlike the text fields, which default to empty strings.
     */
    Integer postalCode = null
    String city = ""
}
