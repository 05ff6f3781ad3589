/*
 * Drives AddressBookApplication without a browser. An embedded EJB container provides the manager
 * that init looks up, and each test builds and initializes a fresh application. click finds a
 * toolbar button by caption and fires it, while addPerson fills the form and saves through that
 * button. The tests cover the table setup, saving and editing twice, a one-column search, and a
 * refused non-numeric postal code.
 */
package com.bravinix.cpms.web.addressbook

import com.bravinix.cpms.web.addressbook.data.PersonReferenceContainer
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

import javax.ejb.embeddable.EJBContainer

class AddressBookApplicationTest {
    static EJBContainer container
    AddressBookApplication app

    @BeforeClass
    static void start() {
        container = EJBContainer.createEJBContainer()
    }

    @AfterClass
    static void stop() {
        container.close()
    }

    @Before
    void init() {
        app = new AddressBookApplication()
        app.init()
    }

    // Fields are read with .@ because Application.getProperty(String) answers plain property reads.
    void click(String caption) {
        // Component 0 of the main layout is the toolbar; if no button has the caption, find
        // returns null and the call fails.
        app.mainWindow.content.getComponent(0).componentIterator.find { it.caption == caption }.fireClick()
    }

    Object addPerson(Map values) {
        click('New')
        values.each { propertyId, value -> app.@personForm.getField(propertyId).value = value }
        int before = app.@personList.size()
        click('Save')
        assert app.@personList.size() == before + 1
        // The largest item id is taken as the id of the person just added.
        app.@personList.itemIds.max()
    }

    @Test
    void startsWithPersonTable() {
        assert app.@personList.visibleColumns == PersonReferenceContainer.NATURAL_COL_ORDER
        assert app.@personList.columnHeaders == PersonReferenceContainer.COL_HEADERS_ENGLISH
        assert app.@personList.selectable
    }

    @Test
    void savesNewPersonAndEditsItTwice() {
        def id = addPerson(firstName: 'Eve', city: 'Kiel', postalCode: '24103')
        // Setting the table value fires the selection listener, which loads the person into the
        // form.
        app.@personList.value = id
        assert app.@personForm.getField('postalCode').value == '24103'
        assert app.@personForm.getField('city').caption == 'City'
        // Both saves pass only because save rebinds the form to the returned Person with its newer
        // version.
        ['Ulm', 'Bonn'].each { city ->
            app.@personForm.getField('city').value = city
            click('Save')
            assert app.@personList.getContainerProperty(id, 'city').value == city
        }
    }

    @Test
    void searchesOneColumnThenShowsAll() {
        def id = addPerson(firstName: 'Ida', city: 'Turku')
        int all = app.@personList.size()
        app.@searchProperty.value = 'city'
        app.@searchTerm.value = 'Turku'
        click('Search')
        assert app.@personList.itemIds as List == [id]
        click('Show all')
        assert app.@personList.size() == all
    }

    @Test
    void refusesNonNumericPostalCode() {
        int before = app.@personList.size()
        click('New')
        app.@personForm.getField('firstName').value = 'Max'
        app.@personForm.getField('postalCode').value = 'abc'
        click('Save')
        // Refreshing reloads from the manager, so the count shows that nothing was stored.
        app.@dataSource.refresh()
        assert app.@personList.size() == before
    }
}
