package d.q.a.h

/** Second obfuscated names of the PermissionX scopes. */
typealias c = c_2
typealias d = d_2
