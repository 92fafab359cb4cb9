package i.a.a

/** A second obfuscated name of EventBus. */
typealias c = c_2
