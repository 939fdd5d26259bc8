/*
 * Stand-in for Objectify 2.x's Query, written from this project's callers: builds a datastore
 * query from "property [operator]" filters and "[-]property" orders, then lists entities or keys.
 */
package com.googlecode.objectify

import com.google.appengine.api.datastore.Cursor
import com.google.appengine.api.datastore.DatastoreService
import com.google.appengine.api.datastore.FetchOptions
import com.google.appengine.api.datastore.Query.FilterOperator
import com.google.appengine.api.datastore.Query.SortDirection
import com.google.appengine.api.datastore.Transaction

class Query<T> {
    private final ObjectifyFactory factory
    private final DatastoreService datastore
    private final Transaction txn
    private final com.google.appengine.api.datastore.Query query
    private final FetchOptions options = FetchOptions.Builder.withDefaults()

    Query(ObjectifyFactory factory, DatastoreService datastore, Transaction txn, String kind) {
        this.factory = factory
        this.datastore = datastore
        this.txn = txn
        query = kind ? new com.google.appengine.api.datastore.Query(kind) : new com.google.appengine.api.datastore.Query()
    }

    /** A condition without an operator means "="; "in" takes a list. */
    Query<T> filter(String condition, Object value) {
        def parts = condition.trim().split(/\s+/)
        String operator = parts.size() > 1 ? parts[1].toUpperCase() : '='
        FilterOperator filterOperator = FilterOperator.values().find { it.toString() == operator }
        if (!filterOperator) throw new IllegalArgumentException("Unknown operator in filter '$condition'")
        query.addFilter(parts[0], filterOperator, factory.makeFilterable(value))
        this
    }

    /** A leading '-' sorts descending. */
    Query<T> order(String condition) {
        if (condition.startsWith('-')) query.addSort(condition.substring(1), SortDirection.DESCENDING)
        else query.addSort(condition)
        this
    }

    Query<T> limit(int value) { options.limit(value); this }

    Query<T> offset(int value) { options.offset(value); this }

    Query<T> cursor(Cursor value) { options.startCursor(value); this }

    Query<T> ancestor(Object keyOrEntity) { query.setAncestor(factory.getRawKey(keyOrEntity)); this }

    List<T> list() { fetch().collect { factory.getMetadata(it.key).toObject(it) } }

    List<Key<T>> listKeys() {
        query.setKeysOnly()
        fetch().collect { factory.rawKeyToTypedKey(it.key) }
    }

    private List fetch() { datastore.prepare(txn, query).asList(options) }
}
