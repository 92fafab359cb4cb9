// Stands for LitePal's LitePalSupport (org.litepal, not served): the base of the stored beans.
// Each field of a subclass (static and transient ones aside) is a column of the table named
// after the class; see org.litepal.LitePal.
package org.litepal.crud

import org.litepal.LitePal

open class LitePalSupport {

    /** The row id once saved, 0 before. Transient: not a column, and not in the beans' JSON. */
    @Transient
    internal var baseObjId: Long = 0

    /** Inserts the bean, or updates its row when it was saved or read before. */
    fun save(): Boolean = LitePal.save(this)
}
