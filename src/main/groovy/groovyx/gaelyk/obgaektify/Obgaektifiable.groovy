/*
 * The type of the entities that ObgaektifyCategory stores, fetches and destroys.
 */
package groovyx.gaelyk.obgaektify

/**
 * Marks an app's entity class for ObgaektifyCategory. An implementing class has an <code>id</code>
 * property and a static <code>idType</code> (Long or String) that resolveId and resolveIdList read.
 */
interface Obgaektifiable {
}
