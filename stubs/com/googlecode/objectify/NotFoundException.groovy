/*
 * Stand-in for Objectify 2.x's NotFoundException: get found no entity for the key.
 */
package com.googlecode.objectify

class NotFoundException extends RuntimeException {
    final Key key

    NotFoundException(Key key) {
        super("No entity was found matching the key: $key")
        this.key = key
    }
}
