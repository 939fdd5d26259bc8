package groovyx.gaelyk.obgaektify

import com.googlecode.objectify.Key

/** An entity with allocated Long ids. */
class Author implements Obgaektifiable {
    static idType = Long
    Long id
    String name
    int age
}

/** An entity with String ids and an Author as its parent. */
class Book implements Obgaektifiable {
    static idType = String
    String id
    Key parent
    String title
}

/** Registered only by the plugin descriptor, in ObgaektifyPluginTest. */
class Reader implements Obgaektifiable {
    static idType = Long
    Long id
    String name
}

/** Never registered. */
class Stranger implements Obgaektifiable {
    static idType = Long
    Long id
}
