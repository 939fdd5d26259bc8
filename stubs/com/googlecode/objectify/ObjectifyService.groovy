/*
 * Stand-in for Objectify 2.x's ObjectifyService: holds the one shared ObjectifyFactory.
 */
package com.googlecode.objectify

class ObjectifyService {
    private static final ObjectifyFactory FACTORY = new ObjectifyFactory()

    static ObjectifyFactory factory() { FACTORY }

    static void register(Class type) { FACTORY.register(type) }
}
