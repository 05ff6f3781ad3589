/*
 * Bundles a property id, search term and name; toString returns only the name, so a null name
 * prints as null.
 */
package com.bravinix.cpms.service

class SearchFilter implements Serializable {
    final String term
    final Object propertyId
    final String searchName

    SearchFilter(final Object propertyId, final String searchTerm, final String name) {
        this.propertyId = propertyId
        this.term = searchTerm
        this.searchName = name
    }

    public String toString() {
        return searchName
    }
}
