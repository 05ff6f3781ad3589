/*
 * Presents person records as a read-only Vaadin Container in which each item is a set of
 * properties keyed by person id. refresh asks PersonManager for person references using the
 * current QueryMetaData and the fixed column list. It turns each reference's property map into a
 * PropertysetItem, replaces both the item list and the id index, and then notifies item-set
 * listeners. containsId, getItem, getItemIds and getContainerProperty read the index, so they need
 * a refresh first, while size and isOpen handle the unloaded state.
 */
package com.bravinix.cpms.web.addressbook.data

import com.bravinix.cpms.model.Person
import com.bravinix.cpms.service.PersonManager
import com.bravinix.cpms.service.QueryMetaData
import com.vaadin.data.Container
import com.vaadin.data.Item
import com.vaadin.data.Property
import com.vaadin.data.util.ObjectProperty
import com.vaadin.data.util.PropertysetItem
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import java.beans.PropertyDescriptor

/**
 * Implementation of the Container API that is backed by operations
 * on a set of persons for the people table, with a readonly item set and
 * no ability to add/remove.
 * <p>
 * The data is loaded through {@code PersonManager}. The changes to the data
 * in the business layer can be refreshed to the container by calling
 * {@link #refresh()} or {@link #refresh(QueryMetaData)}.
 * </p>
 */

public class PersonReferenceContainer implements Container, Container.ItemSetChangeNotifier {

    static final Logger logger = LoggerFactory.getLogger(PersonReferenceContainer)

    /**
     * Property ids in display order; load also passes them to findPersonReferences as the fields
     * to fetch, and getType resolves each one against Person's bean properties.
     */
    public static final Object[] NATURAL_COL_ORDER = [
            "firstName",
            "lastName",
            "email",
            "phoneNumber",
            "streetAddress",
            "postalCode",
            "city"
    ]

    /**
     * Unmodifiable view handed out by getContainerPropertyIds, so callers cannot reorder or extend
     * the shared column list.
     */
    protected static final Collection<Object> NATURAL_COL_ORDER_COLL = Collections.unmodifiableList(Arrays.asList(NATURAL_COL_ORDER))

    /**
     * Matches NATURAL_COL_ORDER by position, seven entries each, so index 2 "Email" labels
     * "email".
     */
    public static final String[] COL_HEADERS_ENGLISH = [
            "First name",
            "Last name",
            "Email",
            "Phone number",
            "Street Address",
            "Postal Code",
            "City"
    ]
    /**
     * One shared default pairing each of the two field names with a boolean; it is used until
     * refresh(QueryMetaData) replaces the instance's value.
     */
    public static QueryMetaData defaultQueryMetaData = new QueryMetaData(
        ["firstName", "lastName"] as String[], [true, true] as boolean[])

    protected final PersonManager personManager
    /**
     * Both collections are assigned only by refresh from one load result; the list keeps load
     * order and the map is keyed by personId.
     */
    protected List<Item> personReferences
    protected Map<Object, Item> idIndex
    protected QueryMetaData queryMetaData = defaultQueryMetaData

    public PersonReferenceContainer (final PersonManager personManager) {
        this.personManager = personManager
    }

    public QueryMetaData getQueryMetaData() {
        return this.queryMetaData
    }

    /**
     * Only stores the value; nothing reloads until refresh is called.
     */
    protected Object setQueryMetaData(QueryMetaData queryMetaData) {
        return this.queryMetaData = queryMetaData
    }

    /**
     * Nulling the list makes isOpen false and size 0.
     */
    public void close () {
        this.personReferences = null
    }

    public boolean isOpen () {
        return this.personReferences != null
    }

    /**
     * The immutable list from the last load, or null before any refresh or after close.
     */
    public List<Item> getItems () {
        return this.personReferences
    }

    public void refresh () {
        this.refresh(this.queryMetaData)
    }

    public void refresh (QueryMetaData queryMetaData) {
        // Stored before loading because load reads this.queryMetaData rather than taking a
        // parameter.
        this.queryMetaData = queryMetaData
        def loaded = this.load()
        this.personReferences = loaded[0]
        this.idIndex = loaded[1]
        // Runs after both fields are replaced, so listeners see a list and an index from the same
        // load.
        this.notifyListeners()
    }

    /**
     * Guarded by this object's monitor in addListener, removeListener and the snapshot in
     * notifyListeners.
     */
    List<Container.ItemSetChangeListener> listeners = []
    public synchronized void addListener(Container.ItemSetChangeListener listener) {
        listeners.add(listener)
    }

    public synchronized void removeListener(Container.ItemSetChangeListener listener) {
        listeners.remove(listener)
    }

    public boolean containsId(def itemId) {
        return idIndex.containsKey(itemId)
    }

    public Item getItem(def itemId) {
        return idIndex[itemId]
    }

    public Collection<?> getContainerPropertyIds() {
        return NATURAL_COL_ORDER_COLL
    }

    public Collection<?> getItemIds() {
        // Wrapped so callers cannot remove ids through the map's live key set.
        return Collections.unmodifiableSet(idIndex.keySet())
    }

    public Property getContainerProperty(def itemId, def propertyId) {
        Item item = idIndex.get(itemId)
        if (item != null)
            return item.getItemProperty(propertyId)
        return null
    }

    public Class<?> getType(def propertyId) {
        try {
            // Needs a matching getter and setter on Person; an unknown name or a non-String id
            // throws, and the catch turns that into a null type.
            PropertyDescriptor pd = new PropertyDescriptor((String) propertyId, Person)
            return pd.getPropertyType()
        } catch (Exception e) {
            return null
        }
    }

    public int size() {
        // Null check gives 0 before the first refresh and after close, instead of throwing.
        return personReferences == null ? 0 : personReferences.size()
    }

    /**
     * Container add new item, throws always UnsupportedOperationException.
     *
     * @param itemId ignored
     *
     * @throws UnsupportedOperationException
     */

    public Item addItem(def itemId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This container is read-only.")
    }

    /**
     * Container add new item, throws always UnsupportedOperationException.
     *
     * @throws UnsupportedOperationException
     */

    public Object addItem() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This container is read-only.")
    }

    /**
     * Container remove item, throws always UnsupportedOperationException.
     *
     * @param itemId ignored
     *
     * @throws UnsupportedOperationException
     */

    public boolean removeItem(def itemId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This container is read-only.")
    }

    /**
     * Container add new property, throws always UnsupportedOperationException.
     *
     * @param propertyId ignored
     * @param type ignored
     * @param defaultValue ignored
     *
     * @throws UnsupportedOperationException
     */

    public boolean addContainerProperty(def propertyId, Class<?> type,
                                        def defaultValue) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This container is read-only.")
    }

    /**
     * Container remove property, throws always UnsupportedOperationException.
     *
     * @param propertyId ignored
     *
     * @throws UnsupportedOperationException
     */

    public boolean removeContainerProperty(def propertyId) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This container is read-only.")
    }

    /**
     * Container remove all items, throws always UnsupportedOperationException.
     *
     * @throws UnsupportedOperationException
     */

    public boolean removeAllItems() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("This container is read-only.")
    }

    // Returns the immutable item list and the immutable index of items by person id
    protected def load() {
        def references = this.personManager.findPersonReferences(this.queryMetaData, NATURAL_COL_ORDER as String[])
        def items = []
        def idMap = [:]

        references.each { person ->
            def item = new PropertysetItem()
            // Each entry becomes a typed property, for example "city" typed from Person's city
            // property; keys Person lacks get a null type.
            person.propertyMap.each { k, v ->
                item.addItemProperty(k, new ObjectProperty(v, getType(k)))
            }
            items << item
            // If two references share a personId, the later item replaces the earlier one in the
            // index, while the list keeps both.
            idMap[person.personId] = item
        }
        logger.debug("items = {}", items)
        // Two-element list that refresh unpacks by position: index 0 is the items and index 1 is
        // the id map.
        return [items.asImmutable(), idMap.asImmutable()] 
    }


    protected void notifyListeners() {
        List cl
        synchronized (this) {
            // The copy is taken under the lock so listeners can add or remove listeners during the
            // callback without breaking the iteration, and the callbacks themselves run outside
            // the lock.
            cl = this.listeners.clone()
        }
        // A single event object is shared by all listeners and points back to this container.
        Container.ItemSetChangeEvent event = new Container.ItemSetChangeEvent () {
                          public Container getContainer() {
                              return PersonReferenceContainer.this
                          }
                      }
        cl.each { listener ->
            listener.containerItemSetChange(event) 
        }
    }
}
