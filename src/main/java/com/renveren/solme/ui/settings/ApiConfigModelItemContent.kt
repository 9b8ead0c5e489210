/*
 * Renders one row of a model picker as a rounded, clickable surface showing the model name. The
 * row is highlighted when the name equals the current selection. A click passes the model, the
 * shared selection state and the picker-visibility state to ModelPickerSelect, so the row holds no
 * state of its own.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * 模型选择列表项，当前选中的模型用 primaryContainer 高亮。
 */
@Composable
internal fun LazyItemScope.ApiConfigModelItemContent(items: List<String>, index: Int, modelName: MutableState<String>, showModelPicker: MutableState<Boolean>) {
    val model = items[index]
    val shape: Shape = RoundedCornerShape(12.dp)
    val container: Color
    // The match is an exact string comparison, so a stored name that differs in case or whitespace
    // highlights no row.
    if (modelName.value == model) {
        container = MaterialTheme.colorScheme.primaryContainer
    } else {
        container = MaterialTheme.colorScheme.surfaceContainerHigh
    }
    val modifier = Modifier.fillMaxWidth()
    // Keyed only on model, so the handler is rebuilt when this slot shows another model but keeps
    // the state holders it captured first.
    val onClick: () -> Unit = remember(model) { ModelPickerSelect(model, modelName, showModelPicker) }
    Surface(modifier = modifier.clickable(onClick = onClick), shape = shape, color = container) {
        ModelNameText(model)
    }
}
