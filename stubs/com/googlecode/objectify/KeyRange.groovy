/*
 * Stand-in for Objectify 2.x's KeyRange: the typed keys that allocateIds reserved.
 */
package com.googlecode.objectify

class KeyRange implements Iterable<Key> {
    List<Key> keys

    Iterator<Key> iterator() { keys.iterator() }
}
