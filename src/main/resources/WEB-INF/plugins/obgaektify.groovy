/*
 * Gaelyk plugin descriptor, run by PluginsHandler when the app's WEB-INF/plugins.groovy says
 * "install obgaektify": registers each class of WEB-INF/obgaektify.groovy with Objectify.
 */
import com.googlecode.objectify.ObjectifyService
import groovyx.gaelyk.obgaektify.ObgaektifyRegistryHandler

ObgaektifyRegistryHandler.loadClassRegistry().each { ObjectifyService.register it }
