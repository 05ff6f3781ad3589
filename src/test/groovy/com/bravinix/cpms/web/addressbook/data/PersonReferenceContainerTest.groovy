/*
 * Tests PersonReferenceContainer against an embedded EJB container that holds one saved person.
 * They check that the container refuses every change, that it takes its column types from Person,
 * and that it holds items only between refresh and close, firing one item-set change per refresh.
 */
package com.bravinix.cpms.web.addressbook.data

import com.bravinix.cpms.model.Person
import com.bravinix.cpms.service.PersonManager
import com.bravinix.cpms.web.addressbook.AddressBookApplication
import com.vaadin.data.Container
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import javax.ejb.embeddable.EJBContainer
import javax.naming.InitialContext

class PersonReferenceContainerTest {
    static EJBContainer ejbContainer
    static PersonManager manager
    static personId

    @BeforeClass
    static void start() {
        ejbContainer = EJBContainer.createEJBContainer()
        manager = (PersonManager) new InitialContext().lookup(AddressBookApplication.PERSON_MANAGER_NAME)
        // Only the id is kept, to look up the person's row in the container.
        personId = manager.savePerson(new Person(firstName: 'Liv', postalCode: 7000, city: 'Chur')).id
    }

    @AfterClass
    static void stop() {
        ejbContainer.close()
    }

    @Test
    void refusesChanges() {
        def container = new PersonReferenceContainer(manager)
        // Each closure is expected to throw UnsupportedOperationException, covering item and
        // property adds and removes and removeAllItems.
        [{ container.addItem() }, { container.addItem(1L) }, { container.removeItem(1L) },
         { container.addContainerProperty('x', String, null) }, { container.removeContainerProperty('city') },
         { container.removeAllItems() }].each { change ->
            try {
                change()
                assert false : 'change accepted'
            } catch (UnsupportedOperationException expected) {
            }
        }
    }

    @Test
    void typesColumnsFromPerson() {
        def container = new PersonReferenceContainer(manager)
        assert container.getType('postalCode') == Integer
        assert container.getType('city') == String
        // An unknown name and a non-string property id both give null rather than an error.
        assert container.getType('unknown') == null
        assert container.getType(5) == null
    }

    @Test
    void holdsItemsFromRefreshUntilClose() {
        def container = new PersonReferenceContainer(manager)
        int changes = 0
        container.addListener({ Container.ItemSetChangeEvent event ->
            assert event.container.is(container)
            changes++
        } as Container.ItemSetChangeListener)
        // Before the first refresh the container is closed, empty and has no items map.
        assert !container.isOpen() && container.size() == 0 && container.items == null

        container.refresh()
        // Each refresh fires one event, even when the data did not change.
        container.refresh()
        assert changes == 2
        assert container.isOpen() && container.size() == container.getItemIds().size()
        assert container.getContainerProperty(personId, 'postalCode').value == 7000
        assert container.getContainerProperty(personId, 'postalCode').type == Integer
        // An unknown item id gives a null property rather than an exception.
        assert container.getContainerProperty(-1L, 'city') == null

        container.close()
        assert !container.isOpen() && container.size() == 0
    }
}
