// Names Person as the one class the plugin registers with Objectify.
register Person
