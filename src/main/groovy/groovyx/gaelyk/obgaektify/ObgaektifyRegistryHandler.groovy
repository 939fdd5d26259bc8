/*
 * Runs WEB-INF/obgaektify.groovy, if it exists, on an ObgaektifyRegistryBaseScript base and
 * returns the classes it registered, or an empty list otherwise.
 */
package groovyx.gaelyk.obgaektify

import org.codehaus.groovy.control.CompilerConfiguration
import groovyx.gaelyk.plugins.LazyBinding

class ObgaektifyRegistryHandler {

    static List loadClassRegistry() {
        def classRegistryFile = new File('WEB-INF/obgaektify.groovy')
        if (classRegistryFile.exists()) {
            def config = new CompilerConfiguration()
            // This lets the script's bare register calls resolve to the base class method.
            config.scriptBaseClass = ObgaektifyRegistryBaseScript.name

            def binding = new LazyBinding()

            ObgaektifyRegistryBaseScript script = new GroovyShell(binding, config).parse(classRegistryFile)
            script.run()

            // called as a method so a binding variable of the same name is not picked up instead
            return script.getClassRegistry()
        }
        // No registry file means no registered classes.
        return []
    }
}
