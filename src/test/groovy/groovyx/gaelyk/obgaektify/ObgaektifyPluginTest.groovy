/*
 * Checks the plugin descriptor through Gaelyk's PluginsHandler. Each test writes a WEB-INF folder
 * in the working directory whose plugins.groovy installs obgaektify, then starts the plugins and
 * looks at which entity classes the factory accepts.
 */
package groovyx.gaelyk.obgaektify

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig
import com.google.appengine.tools.development.testing.LocalServiceTestHelper
import groovyx.gaelyk.plugins.PluginsHandler
import org.junit.After
import org.junit.Before
import org.junit.Test

import javax.servlet.ServletContext

class ObgaektifyPluginTest {
    LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig())
    File webInf = new File('WEB-INF')

    @Before
    void setUp() {
        helper.setUp()
        webInf.mkdirs()
        new File(webInf, 'plugins.groovy').text = 'install obgaektify'
    }

    @After
    void tearDown() {
        helper.tearDown()
        webInf.deleteDir()
    }

    private void startPlugins() {
        PluginsHandler.instance.reinit()
        PluginsHandler.instance.initPlugins([:] as ServletContext)
    }

    /**
     * Storing an unregistered class fails with IllegalArgumentException, which is how the test
     * tells a class was not registered.
     */
    private void assertRefused(Obgaektifiable entity) {
        use(ObgaektifyCategory) {
            try {
                entity.store()
                assert false
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    void registersTheClassesOfTheAppRegistryAndNoOthers() {
        startPlugins()
        // Without WEB-INF/obgaektify.groovy the registry is empty and Reader stays unregistered.
        assert ObgaektifyRegistryHandler.loadClassRegistry() == []
        assertRefused(new Reader(name: 'Ann'))

        new File(webInf, 'obgaektify.groovy').text = 'register groovyx.gaelyk.obgaektify.Reader'
        startPlugins()
        use(ObgaektifyCategory) {
            def readers = [new Reader(name: 'Ann'), new Reader(name: 'Bob')]
            readers.store()
            assert Reader.fetchList(readers*.id)*.name == ['Ann', 'Bob']
        }
        // Stranger is not listed, so registering Reader left other classes unregistered.
        assertRefused(new Stranger())
    }
}
