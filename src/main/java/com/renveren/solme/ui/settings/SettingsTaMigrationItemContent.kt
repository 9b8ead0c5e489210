package com.renveren.solme.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.Lucide
import com.renveren.solme.data.model.TA

/**
 * items<TA>(key, contentType) 의 item 본문: TA 이름 행과 구분선.
 * 행을 누르면 내보내기 확인 대상으로 해당 TA 를 지정.
 */
class SettingsTaMigrationItemContent(
    private val items: List<TA>,
    private val showTaPicker: MutableState<Boolean>,
    private val pendingExportTa: MutableState<TA?>,
    private val showExportConfirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list passed here must match the count given to
        // items.
        val ta = items[index]
        // Keyed on ta so that the click handler is rebuilt only when a different TA sits at this
        // index.
        // Closes the picker and hands the chosen TA to the export confirmation.
        val onClick: () -> Unit = remember(ta) {
            ExportTaAction(ta, showTaPicker, pendingExportTa, showExportConfirm)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(ta.name, fontSize = 15.sp)
            // The weighted spacer pushes the chevron to the row's far end.
            Spacer(Modifier.weight(1f))
            Icon(
                imageVector = Lucide.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.4f),
            )
        }
        // Drawn under every row, including the last one.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f),
        )
    }
}
