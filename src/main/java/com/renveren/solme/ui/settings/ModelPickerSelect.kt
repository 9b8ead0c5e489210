/*
 * Callable bound to one model name; invoking it writes that name into the model field and then
 * closes the picker.
 */
package com.renveren.solme.ui.settings

import androidx.compose.runtime.MutableState

internal class ModelPickerSelect(
    private val model: String,
    private val modelNameState: MutableState<String>,
    private val showModelPickerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        modelNameState.value = model
        showModelPickerState.value = false
    }
}
