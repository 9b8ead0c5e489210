/*
 * Turns a per-TA contentType function into an index-based one by looking up the TA at that
 * position.
 */
package com.renveren.solme.ui.settings

import com.renveren.solme.data.model.TA

/** contentType 명시 — lazy 재활용 힌트. */
class SettingsTaMigrationItemsContentType(
    private val contentType: (TA) -> Any?,
    private val items: List<TA>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
