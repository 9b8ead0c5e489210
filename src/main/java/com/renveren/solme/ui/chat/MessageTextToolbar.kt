/*
 * A Compose TextToolbar that draws no menu of its own. showMenu only sets the observable status to
 * Shown and stores the copy and select-all callbacks, dropping paste and cut, while hide sets it
 * back to Hidden. Other UI watches status and draws its own actions, calling the stored callbacks
 * through the getters and the settable onQuote and onFavorite.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import com.renveren.solme.util.SolmeLog

/**
 * A custom TextToolbar that keeps the Copy and Select All callbacks
 * and exposes configurable Quote / Favorite actions.
 */
class MessageTextToolbar : TextToolbar {
    /**
     * Backed by Compose state, so composables that read status recompose when the menu shows or
     * hides.
     */
    private val _status: MutableState<TextToolbarStatus> = mutableStateOf(TextToolbarStatus.Hidden)
    override val status: TextToolbarStatus
        get() = _status.value

    private var onCopyRequested: (() -> Unit)? = null
    private var onSelectAllRequested: (() -> Unit)? = null

    /** Favorite action callback. */
    var onFavorite: (() -> Unit)? = null

    /** Quote action callback. */
    var onQuote: (() -> Unit)? = null

    /**
     * Returns null until showMenu has been called at least once.
     */
    fun getCopyAction(): (() -> Unit)? = onCopyRequested
    fun getSelectAllAction(): (() -> Unit)? = onSelectAllRequested

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?
    ) {
        SolmeLog.d("MessageTextToolbar", "showMenu called!")
        _status.value = TextToolbarStatus.Shown
        this.onCopyRequested = onCopyRequested
        this.onSelectAllRequested = onSelectAllRequested
    }

    /**
     * The stored callbacks are kept, so the getters still return the ones from the last showMenu.
     */
    override fun hide() {
        SolmeLog.d("MessageTextToolbar", "hide called!")
        _status.value = TextToolbarStatus.Hidden
    }
}
