/*
 * Stand-in for Objectify 2.x's Key, written from this project's callers: a typed key made of the
 * entity class, a long id or a String name, and an optional parent key.
 */
package com.googlecode.objectify

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@EqualsAndHashCode
@ToString(includePackage = false)
class Key<T> {
    final Key parent
    final Class<T> kindClass
    final long id
    final String name

    Key(Class<T> kindClass, long id) { this(null, kindClass, id) }

    Key(Class<T> kindClass, String name) { this(null, kindClass, name) }

    Key(Key parent, Class<T> kindClass, long id) {
        this.parent = parent
        this.kindClass = kindClass
        this.id = id
    }

    Key(Key parent, Class<T> kindClass, String name) {
        this.parent = parent
        this.kindClass = kindClass
        this.name = name
    }
}
