/*
 * Unit tests of the JPQL text PersonQueryBuilder produces for the fixed selection firstName and
 * city, and of its refusal of malformed property paths with IllegalArgumentException.
 */
package com.bravinix.cpms.service.impl

import com.bravinix.cpms.service.QueryMetaData
import org.junit.Test

class PersonQueryBuilderTest {

    static String build(QueryMetaData queryMetaData) {
        new PersonQueryBuilder(queryMetaData, 'firstName', 'city').build()
    }

    @Test
    void buildsSelectWhereAndOrderBy() {
        // A nested path is allowed, the term stays a named parameter, and only the descending
        // firstName gets DESC.
        assert build(new QueryMetaData('address.city', 'Oslo', ['lastName', 'firstName'] as String[], true, false)) ==
                'SELECT p.id,p.firstName,p.city FROM Person p WHERE p.address.city = :searchTerm' +
                ' ORDER BY p.lastName,p.firstName DESC'
        // A null term becomes IS NULL, and with this three-argument form the expected text has no
        // ORDER BY.
        assert build(new QueryMetaData('city', null, ['lastName'] as String[])) ==
                'SELECT p.id,p.firstName,p.city FROM Person p WHERE p.city IS NULL'
    }

    @Test
    void refusesInvalidPropertyPaths() {
        ['', 'a.', 'a..b', '1a', 'city = 1 OR 1'].each { name ->
            try {
                // The Elvis operator turns the empty name into a null filter property, so the
                // empty string is tested only as an order-by entry.
                build(new QueryMetaData(name ?: null, 'x', [name] as String[], true))
                assert false : "accepted '${name}'"
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
