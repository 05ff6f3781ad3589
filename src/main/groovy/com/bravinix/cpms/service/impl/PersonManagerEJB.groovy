/*
 * Stateless local EJB that reads and writes Person entities through JPA. findPersonReferences runs
 * a query built by PersonQueryBuilder, binds the search term when one applies, and turns each
 * result row into a PersonReference of an id plus a name-to-value map; savePerson picks persist or
 * merge by whether the id is null.
 */
package com.bravinix.cpms.service.impl

import com.bravinix.cpms.model.Person
import com.bravinix.cpms.model.PersonReference
import com.bravinix.cpms.service.PersonManager
import com.bravinix.cpms.service.QueryMetaData

import javax.ejb.Local
import javax.ejb.Stateless
import javax.ejb.TransactionAttribute
import javax.persistence.EntityManager
import javax.persistence.PersistenceContext
import javax.persistence.Query

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Local
@Stateless
@TransactionAttribute
public class PersonManagerEJB implements PersonManager {

    static final Logger logger = LoggerFactory.getLogger(PersonManagerEJB)

    @PersistenceContext
    protected EntityManager entityManager

    List<PersonReference> findPersonReferences(QueryMetaData queryMetaData, String... propertyNames) {

        def pql = new PersonQueryBuilder(queryMetaData, propertyNames).build()
        logger.debug('  Using PQL: {}', pql)

        Query query = entityManager.createQuery(pql)
        // Groovy truth applies, so an empty property name or search term leaves the parameter
        // unbound.
        if (queryMetaData.propertyName && queryMetaData.searchTerm) {
            query.setParameter('searchTerm', queryMetaData.searchTerm)
        }

        List results = query.getResultList()
        logger.debug('  Received {} records', results.size())

        // each row holds the id first, followed by one value per requested property name
        def references = results.inject([]) { list, Object[] row ->
            assert row.size() == propertyNames.size() + 1 : 'invalid number of returned values'
            logger.debug('  Adding: {}', row as List)
            Map<String, ?> valueMap = [:]
            // For propertyNames ['a','b'] and row [7,'x','y'], this yields id 7 with map a:'x',
            // b:'y'.
            row[1..-1].eachWithIndex { property, i -> valueMap[propertyNames[i]] = property }
            // The closure must end with this expression, because `<<` returns the list that inject
            // carries into the next row.
            list << new PersonReference(row[0], valueMap)
        }

        references
    }

    Person loadPerson(Long id) {
        // JPA find returns null when no row has this id.
        return entityManager.find(Person, id)
    }

    Person savePerson(Person person) {
        logger.info('Saving {}', person)
        if (person.getId() == null) {
            entityManager.persist(person)
        } else {
            person = entityManager.merge(person)
        }
        person
    }
}
