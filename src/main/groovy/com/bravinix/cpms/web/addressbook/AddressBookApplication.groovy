/*
 * Vaadin application of the address book: a table of persons backed by PersonReferenceContainer,
 * a search bar that filters the table on one column, and a form that shows, creates and saves one
 * Person. PersonManager is looked up in JNDI under the name the cpms module gives it.
 */
package com.bravinix.cpms.web.addressbook

import com.bravinix.cpms.model.Person
import com.bravinix.cpms.service.PersonManager
import com.bravinix.cpms.service.QueryMetaData
import com.bravinix.cpms.service.SearchFilter
import com.bravinix.cpms.web.addressbook.data.PersonReferenceContainer
import com.vaadin.Application
import com.vaadin.data.Buffered
import com.vaadin.data.Property
import com.vaadin.data.util.BeanItem
import com.vaadin.ui.Button
import com.vaadin.ui.Form
import com.vaadin.ui.HorizontalLayout
import com.vaadin.ui.Select
import com.vaadin.ui.Table
import com.vaadin.ui.TextField
import com.vaadin.ui.VerticalLayout
import com.vaadin.ui.Window

import javax.naming.InitialContext

/**
 * Holds the UI state every handler shares: init must run first, because it looks up the manager,
 * builds the container and table, and configures the three components created at construction.
 */
public class AddressBookApplication extends Application {

    /**
     * The tests look up the manager under this same constant, so the application and the tests
     * stay bound to one deployed bean.
     */
    public static final String PERSON_MANAGER_NAME = 'java:global/cpms/PersonManagerEJB'

    protected PersonManager personManager
    protected PersonReferenceContainer dataSource
    protected Table personList
    protected Select searchProperty = new Select()
    protected TextField searchTerm = new TextField()
    protected Form personForm = new Form()

    public void init() {
        // The lookup returns Object, and Groovy casts it on assignment to the PersonManager field;
        // if nothing is bound under the name, the lookup throws and init fails before any
        // component exists.
        personManager = new InitialContext().lookup(PERSON_MANAGER_NAME)
        dataSource = new PersonReferenceContainer(personManager)
        // The container answers item queries only after its first load.
        dataSource.refresh()

        // The table is bound straight to the container, so every refresh of dataSource changes the
        // rows shown without further calls.
        personList = new Table(null, dataSource)
        personList.setSelectable(true)
        // Immediate mode sends each selection to the server at once, so the listener below fires
        // on every click in the table.
        personList.setImmediate(true)
        personList.setVisibleColumns(PersonReferenceContainer.NATURAL_COL_ORDER)
        personList.setColumnHeaders(PersonReferenceContainer.COL_HEADERS_ENGLISH)
        // Closures here only call methods: Application.getProperty(String) shadows Groovy's
        // property lookup, so a field read inside a closure would come back null.
        personList.addListener({ event -> select(event.getProperty().getValue()) } as Property.ValueChangeListener)

        // Both arrays are read by the same index, so each column id gets the header at its
        // position; they must stay the same length.
        for (int i = 0; i < PersonReferenceContainer.NATURAL_COL_ORDER.length; i++) {
            searchProperty.addItem(PersonReferenceContainer.NATURAL_COL_ORDER[i])
            searchProperty.setItemCaption(PersonReferenceContainer.NATURAL_COL_ORDER[i],
                    PersonReferenceContainer.COL_HEADERS_ENGLISH[i])
        }
        // Together with the next line, this makes the search select always hold a column id, so
        // search never builds a filter without a property.
        searchProperty.setNullSelectionAllowed(false)
        searchProperty.setValue(PersonReferenceContainer.NATURAL_COL_ORDER[0])
        // With write-through off, form edits stay in the fields and reach the Person only on
        // commit in save, so an invalid value never touches the bean.
        personForm.setWriteThrough(false)

        def toolbar = new HorizontalLayout()
        // The empty Person is only shown in the form; it is stored only when Save succeeds.
        toolbar.addComponent(button('New') { showPerson(new Person()) })
        toolbar.addComponent(button('Save') { save() })
        toolbar.addComponent(searchProperty)
        toolbar.addComponent(searchTerm)
        toolbar.addComponent(button('Search') { search() })
        toolbar.addComponent(button('Show all') { showAll() })

        def layout = new VerticalLayout()
        layout.addComponent(toolbar)
        layout.addComponent(personList)
        layout.addComponent(personForm)
        setMainWindow(new Window('Address Book', layout))
    }

    /**
     * Loads the full Person from the manager by the selected id, not from the table row, so the
     * form edits a fresh copy with its current version.
     */
    protected void select(Object personId) {
        if (personId != null) {
            showPerson(personManager.loadPerson(personId))
        }
    }

    /**
     * Only the filter's propertyId and term are read; the sort order and direction are kept from
     * the container's default query metadata.
     */
    protected void search() {
        def searchFilter = new SearchFilter(searchProperty.getValue(), searchTerm.getValue(), searchTerm.getValue())
        def defaults = PersonReferenceContainer.defaultQueryMetaData
        dataSource.refresh(new QueryMetaData(searchFilter.propertyId, searchFilter.term,
                defaults.orderBy, defaults.ascending))
    }

    /**
     * Reloading with the default metadata drops the filter that search set; the UI test checks
     * that the row count returns to the full count.
     */
    protected void showAll() {
        dataSource.refresh(PersonReferenceContainer.defaultQueryMetaData)
    }

    /**
     * Binding a BeanItem with NATURAL_COL_ORDER limits and orders the form fields to the table
     * columns; the captions are set afterwards because this call creates the fields anew.
     */
    protected void showPerson(Person person) {
        personForm.setItemDataSource(new BeanItem(person), PersonReferenceContainer.NATURAL_COL_ORDER as List)
        for (int i = 0; i < PersonReferenceContainer.NATURAL_COL_ORDER.length; i++) {
            personForm.getField(PersonReferenceContainer.NATURAL_COL_ORDER[i])
                    .setCaption(PersonReferenceContainer.COL_HEADERS_ENGLISH[i])
        }
    }

    /**
     * Commit, save, refresh, then rebind: the form is bound to the returned Person, so a second
     * Save sends the newer version instead of a stale copy.
     */
    protected void save() {
        try {
            personForm.commit()
        } catch (Buffered.SourceException e) {
            // A value the Person property cannot take, such as a non-numeric postal code.
            getMainWindow().showNotification('Not saved', e.getCause()?.getMessage(),
                    Window.Notification.TYPE_WARNING_MESSAGE)
            return
        }
        // getBean returns the Person that commit just wrote the field values into.
        Person saved = personManager.savePerson(personForm.getItemDataSource().getBean())
        dataSource.refresh()
        showPerson(saved)
    }

    /**
     * The closure is coerced to ClickListener, so it runs on each click with the click event as
     * its implicit argument.
     */
    protected static Button button(String caption, Closure onClick) {
        return new Button(caption, onClick as Button.ClickListener)
    }
}
