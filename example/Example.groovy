/*
 * Does the host's part for the plugin: starts App Engine's local datastore, lets Gaelyk's
 * PluginsHandler install the plugin from this folder's WEB-INF, then uses the category.
 * Arguments are people as name:age, e.g. "Ann:34 Bob:27 Cy:51".
 */
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig
import com.google.appengine.tools.development.testing.LocalServiceTestHelper
import groovyx.gaelyk.obgaektify.Obgaektifiable
import groovyx.gaelyk.obgaektify.ObgaektifyCategory
import groovyx.gaelyk.plugins.PluginsHandler

import javax.servlet.ServletContext

class Person implements Obgaektifiable {
    static idType = Long
    Long id
    String name
    int age

    String toString() { "$name ($age)" }
}

def people = (args ?: ['Ann:34', 'Bob:27', 'Cy:51']).collect { it.tokenize(':') }
def helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig())
helper.setUp()
try {
    PluginsHandler.instance.initPlugins([:] as ServletContext)
    use(ObgaektifyCategory) {
        def stored = people.collect { name, age -> def person = new Person(name: name, age: age.toInteger()); person.store(); person }
        println "stored: ${stored.collect { "$it #$it.id" }.join(', ')}"
        println "fetched by key: ${stored[0].key.fetch()}"
        println "fetched by ids: ${Person.fetchList(stored*.id)}"
        println "aged 30 or more, oldest first: ${Person.search(filter: ['age >=': 30], order: ['-age'])}"
        stored[0].destroy()
        println "destroyed ${stored[0]}; left, by name: ${Person.search(order: ['name'])}"
    }
} finally {
    helper.tearDown()
}
