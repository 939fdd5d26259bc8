/*
 * Base class for registry scripts; each register call appends a class to classRegistry.
 */
package groovyx.gaelyk.obgaektify

/**
 * Allows to register user classes.
 */
abstract class ObgaektifyRegistryBaseScript extends Script {
    List classRegistry = []

    void register(Class c) { classRegistry << c }
}
