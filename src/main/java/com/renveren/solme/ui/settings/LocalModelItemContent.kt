/*
 * Draws one row of a lazy list of model names as a clickable card. The row takes its name from the
 * captured list by the index the list passes in. The row is highlighted, with a check icon, when
 * the name equals the shared modelName state. Clicking the row writes the name into modelName and
 * sets the shared step state to 3. Because both states are owned by the caller, every row and any
 * other reader of them recomposes after a click, so the highlight moves to the tapped row.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renveren.solme.ui.theme.SolmeColors

internal class LocalModelItemContent(
    private val items: List<String>,
    private val solme: SolmeColors,
    private val modelName: androidx.compose.runtime.MutableState<String>,
    private val step: androidx.compose.runtime.MutableState<Int>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        items: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Record whether the scope and index arguments changed since the last composition
        var changed = changed
        if (changed and 0x6 == 0) {
            changed = changed or if (composer.changed(items)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // Nothing changed: reuse the previous composition
        if (changed and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // The index comes from the lazy list, so it must lie within this.items; List.get throws
        // for anything outside 0 until size.
        val option = this.items[index]
        composer.startReplaceGroup(-1890356515)
        val cardShape = RoundedCornerShape(14.dp)
        // The selected row uses the theme's primaryContainer color and every other row uses
        // solme.cardBg. Each branch opens and closes its own replace group, so the group structure
        // stays balanced whichever branch runs.
        val containerColor = if (modelName.value == option) {
            composer.startReplaceGroup(493214670)
            val selectedColor = MaterialTheme.colorScheme.primaryContainer
            composer.endReplaceGroup()
            selectedColor
        } else {
            composer.startReplaceGroup(493216580)
            composer.endReplaceGroup()
            solme.cardBg
        }
        val rowModifier = Modifier.fillMaxWidth()
        // Remembered click handler, recreated only when the option changes
        val item = composer.changed(option)
        val itemValue = composer.rememberedValue()
        // Composer.Empty means nothing has been stored in this slot yet, as on the first
        // composition, so the handler is also built then and not only when the option changes.
        val invalidItem = item || itemValue == Composer.Empty
        val itemValue2: () -> Unit = if (invalidItem) kotlin.run {
            // Both writes go to caller-owned MutableState, so the screen that reads modelName and
            // step sees the new selection and step 3 on its next recomposition.
            val itemValue2: () -> Unit = {
                modelName.value = option
                step.value = 3
            }
            composer.updateRememberedValue(itemValue2)
            itemValue2
        } else itemValue as () -> Unit
        Surface(
            modifier = rowModifier.clickable(onClick = itemValue2),
            shape = cardShape,
            color = containerColor,
            tonalElevation = 0.dp,
            shadowElevation = 1.dp,
            border = null,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This uses the same equality test as the color choice above, so the check icon
                // and the highlight always appear together on the same row.
                if (this@LocalModelItemContent.modelName.value == option) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
                // A single line with an ellipsis keeps long model names from wrapping and growing
                // the row's height.
                Text(
                    text = option,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // Closes the group opened before the color choice, and it must stay paired with that start
        // call.
        composer.endReplaceGroup()
    }
}
