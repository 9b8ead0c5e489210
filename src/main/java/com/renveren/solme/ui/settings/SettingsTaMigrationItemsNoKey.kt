package com.renveren.solme.ui.settings

/** items 기본 key: 항상 null. */
object SettingsTaMigrationItemsNoKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument; the Nothing? return type allows only null.
     */
    override fun invoke(o: Any?): Nothing? = null
}
