/*
 * Integration tests of PersonManagerEJB inside an embedded EJB container. start boots the
 * container once, looks up the manager, and saves three persons that the tests share. The tests
 * check that a save assigns an id and version, that a stale copy is refused, that loading returns
 * every field or null, and that reference queries sort, filter and reject bad property names
 * before querying. Only the test that changes data makes its own person, so the shared three keep
 * their saved values.
 */
package com.bravinix.cpms.service.impl

import com.bravinix.cpms.model.Person
import com.bravinix.cpms.service.PersonManager
import com.bravinix.cpms.service.QueryMetaData
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import javax.ejb.EJBException
import javax.ejb.embeddable.EJBContainer
import javax.naming.InitialContext

class PersonManagerEJBTest {
    static EJBContainer container
    static PersonManager manager
    /**
     * Untyped; these hold the Person objects that savePerson returned, with their ids and
     * versions.
     */
    static ann, bob, cid

    @BeforeClass
    static void start() {
        // With no properties, the embedded container deploys the modules found on the classpath,
        // which the JNDI lookup below depends on.
        container = EJBContainer.createEJBContainer()
        manager = (PersonManager) new InitialContext().lookup('java:global/cpms/PersonManagerEJB')
        // Ann has every field set, so that the load test can compare all seven values.
        ann = manager.savePerson(new Person(firstName: 'Ann', lastName: 'Lee', email: 'ann@x.org',
                phoneNumber: '555', streetAddress: 'Main 1', postalCode: 123, city: 'Oslo'))
        bob = manager.savePerson(new Person(firstName: 'Bob', lastName: 'Lee', city: 'Rome'))
        // Cid's null city is what the empty-term filter test expects to match.
        cid = manager.savePerson(new Person(firstName: 'Cid', lastName: 'Ames', city: null))
    }

    @AfterClass
    static void stop() {
        container.close()
    }

    @Test
    void savesNewPersonWithIdAndVersion() {
        assert ann.id != null
        assert ann.version != null
    }

    @Test
    void mergesChangesAndRefusesStaleCopy() {
        // A separate person keeps the version changes below away from ann, bob and cid.
        def person = manager.savePerson(new Person(firstName: 'Dan', lastName: 'Zed', city: 'Bern'))
        def copy = manager.loadPerson(person.id)
        // Both loads carry the same version; once copy is saved with the next version, stale must
        // be refused and the stored city must stay Basel.
        def stale = manager.loadPerson(person.id)
        copy.city = 'Basel'
        manager.savePerson(copy)
        def reloaded = manager.loadPerson(person.id)
        assert reloaded.city == 'Basel'
        assert reloaded.version > person.version
        stale.city = 'Genf'
        try {
            manager.savePerson(stale)
            assert false : 'stale copy was saved'
        } catch (EJBException expected) {
        }
        assert manager.loadPerson(person.id).city == 'Basel'

        // Through with, the city is set and the person is returned; saving the returned object,
        // which holds the new version, must succeed, the same pattern the application's save
        // follows.
        def saved = manager.savePerson(manager.loadPerson(person.id).with { city = 'Chur'; it })
        saved.city = 'Zug'
        manager.savePerson(saved)
        assert manager.loadPerson(person.id).city == 'Zug'
    }

    @Test
    void loadsAllFieldsAndNullForUnknownId() {
        def loaded = manager.loadPerson(ann.id)
        assert [loaded.firstName, loaded.lastName, loaded.email, loaded.phoneNumber,
                loaded.streetAddress, loaded.postalCode, loaded.city] ==
                ['Ann', 'Lee', 'ann@x.org', '555', 'Main 1', 123, 'Oslo']
        assert manager.loadPerson(-1L) == null
    }

    @Test
    void findsReferencesSortedAndFiltered() {
        // lastName ascending, then firstName descending: Ames sorts first, then among the Lees Bob
        // precedes Ann, giving cid, bob, ann; findAll drops persons added by other tests.
        def sorted = manager.findPersonReferences(new QueryMetaData(
                ['lastName', 'firstName'] as String[], [true, false] as boolean[]), 'firstName', 'city')
                .findAll { it.personId in [ann.id, bob.id, cid.id] }
        assert sorted*.personId == [cid.id, bob.id, ann.id]
        // The property map holds only the requested properties, keyed by name.
        assert sorted[2].propertyMap == [firstName: 'Ann', city: 'Oslo']

        def filtered = manager.findPersonReferences(new QueryMetaData('city', 'Rome',
                ['firstName'] as String[], true), 'firstName')
        assert filtered*.personId == [bob.id]
        // An empty term is expected to match the person whose city is null.
        def noCity = manager.findPersonReferences(new QueryMetaData('city', '',
                ['firstName'] as String[], true), 'firstName')
        assert noCity*.personId == [cid.id]
    }

    @Test
    void refusesInvalidPropertyNameBeforeQuerying() {
        try {
            // The test expects the bean to wrap the refusal of this name in an EJBException whose
            // cause is an IllegalArgumentException.
            manager.findPersonReferences(new QueryMetaData('city; DELETE', 'x', [] as String[]), 'firstName')
            assert false : 'invalid name was queried'
        } catch (EJBException expected) {
            assert expected.cause instanceof IllegalArgumentException
        }
    }
}
