/*
 * Builds a query string over Person aliased p, selecting id plus the given properties, with an
 * optional WHERE on one property and an optional ORDER BY from queryMetaData. Filter and sort
 * paths go through propertyPath, which throws IllegalArgumentException unless they are
 * dot-separated Java identifiers.
 */
package com.bravinix.cpms.service.impl

import com.bravinix.cpms.service.QueryMetaData

class PersonQueryBuilder {
    final QueryMetaData queryMetaData
    final List<String> propertyNames

    public PersonQueryBuilder(QueryMetaData queryMetaData, String... propertyNames) {
        this.queryMetaData = queryMetaData
        this.propertyNames = propertyNames
    }

    public String build() {
        def pqlBuf = new StringBuilder()
        pqlBuf << 'SELECT p.id'
        propertyNames.each { pqlBuf << ',' << "p.${it}" }
        pqlBuf << ' FROM Person p'
        if(queryMetaData.propertyName) {
            pqlBuf << ' WHERE p.'
            pqlBuf << propertyPath(queryMetaData.propertyName)
            // A null or empty search term turns the filter into IS NULL, so the :searchTerm
            // parameter appears only when the term is truthy.
            if(queryMetaData.searchTerm) {
                pqlBuf << ' = :searchTerm'
            } else {
                pqlBuf << ' IS NULL'
            }
        }
        if(queryMetaData.ascending) {
            pqlBuf << ' ORDER BY '
            // The ascending list sets how many sort keys there are, and orderBy is read at the
            // same index, so it needs at least as many entries.
            queryMetaData.ascending.eachWithIndex { ascending, i ->
                if(i > 0) {
                    pqlBuf << ','
                }
                pqlBuf << 'p.'
                pqlBuf << propertyPath(queryMetaData.orderBy[i])
                if(!queryMetaData.ascending[i]) {
                    pqlBuf << ' DESC' //DESC: descending order
                }
            }
        }
        return pqlBuf.toString()
    }

    private static String propertyPath(Object name) {
        String path = name as String
        // Groovy truth makes a null or empty name invalid.
        boolean valid = path as boolean
        if(valid) {
            // The -1 limit keeps empty segments, so "a." and "a..b" fail while "address.city"
            // passes.
            for(String segment : path.split('\\.', -1)) {
                char[] chars = segment.toCharArray()
                if(chars.length == 0 || !Character.isJavaIdentifierStart(chars[0])) {
                    valid = false
                    break
                }
                for(int j = 1; j < chars.length; j++) {
                    if(!Character.isJavaIdentifierPart(chars[j])) {
                        valid = false
                        break
                    }
                }
                if(!valid) {
                    break
                }
            }
        }
        if(!valid) {
            throw new IllegalArgumentException("Invalid property name: ${path}")
        }
        return path
    }
}
