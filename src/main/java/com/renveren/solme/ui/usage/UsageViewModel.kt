package com.renveren.solme.ui.usage

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Holds the usage page's state and reloads it from [UsageLoader] when the time range changes. */
class UsageViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(UsageUiState(isLoading = true))
    internal val uiState: StateFlow<UsageUiState> = _uiState.asStateFlow()

    private var loadJob: Job? = null

    init {
        load(TimeRange.ALL, 0L, 0L)
    }

    fun setTimeRange(range: TimeRange) {
        load(range, _uiState.value.customStart, _uiState.value.customEnd)
    }

    /** [start] and [end] are the first and last millisecond counted. */
    fun setCustomRange(start: Long, end: Long) {
        load(TimeRange.CUSTOM, start, end)
    }

    private fun load(range: TimeRange, customStart: Long, customEnd: Long) {
        // A newer choice replaces a load still running, so an older range never lands last.
        loadJob?.cancel()
        _uiState.value = _uiState.value.copy(
            isLoading = true, currentTimeRange = range, customStart = customStart, customEnd = customEnd
        )
        loadJob = viewModelScope.launch {
            try {
                _uiState.value = UsageLoader.load(getApplication(), range, customStart, customEnd)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                SolmeLog.e("UsageVM", "Failed to load token usage", e)
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }
}
