package com.renveren.solme.ui.chat

import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * While the sheet is Expanded, consumes leftover scroll and fling with a negative y
 * (available.y < 0) so it isn't passed on to the sheet.
 */
class ExpandedOverscrollGuard(private val sheetState: SheetState) : NestedScrollConnection {
    /**
     * Returning all of available marks it consumed, so the sheet gets nothing; Offset.Zero passes
     * the leftover on. Applies only while Expanded and y is negative.
     */
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
        if (sheetState.currentValue == SheetValue.Expanded && available.y < 0f) available else Offset.Zero
    /**
     * Same rule for leftover fling velocity, so the sheet doesn't receive it.
     */
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
        if (sheetState.currentValue == SheetValue.Expanded && available.y < 0f) available else Velocity.Zero
}
