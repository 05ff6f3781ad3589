/*
 * Carries settings for a person query: an optional property and term to match, plus arrays of
 * order-by names and ascending flags, stored as given and not checked to match in length.
 */
package com.bravinix.cpms.service

public class QueryMetaData implements Serializable {
    final String propertyName
    final String searchTerm
    final String[] orderBy
    final boolean[] ascending

    public QueryMetaData(final String propertyName, final String searchTerm,
            final String[] orderBy, final boolean... ascending) {
        this.propertyName = propertyName
        this.searchTerm = searchTerm
        this.ascending = ascending
        this.orderBy = orderBy
    }

    /**
     * Sort-only query: property and term stay null.
     */
    public QueryMetaData(final String[] orderBy, final boolean... ascending) {
        this(null, null, orderBy, ascending)
    }
}
