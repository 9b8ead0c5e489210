/*
 * A no-argument callback that opens the detail view for its moment's id.
 */
package com.renveren.solme.ui.circle

import com.renveren.solme.data.model.Moment

internal class CircleDetailNavAction(private val onNavigateToDetail: (String) -> Unit, private val moment: Moment) : () -> Unit {
    override fun invoke() {
        onNavigateToDetail(moment.id)
    }
}
