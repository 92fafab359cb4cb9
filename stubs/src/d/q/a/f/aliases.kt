package d.q.a.f

/** Second obfuscated names of the PermissionX callbacks. */
typealias c = c_2
typealias d = d_2
