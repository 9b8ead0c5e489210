package com.renveren.solme.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.model.EmbeddingConfig

// Content of the embedding configuration picker: a default option followed by
// one selectable row per saved embedding configuration.
@Composable
private fun EmbeddingConfigSelectContent(
    configList: List<EmbeddingConfig>,
    selectedId: String?,
    onSelect: (EmbeddingConfig?) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(null) }
                .padding(vertical = 8.dp)
        ) {
            // Both null and an empty string count as the default choice. The radio has no click
            // handler of its own, so a tap anywhere on the row goes through the row's clickable.
            RadioButton(selected = selectedId.isNullOrEmpty(), onClick = null)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(text = stringResource(R.string.message_settings_segment_default), fontWeight = FontWeight.Medium)
                Text(
                    text = if (configList.isNotEmpty()) {
                        // The default subtitle names the first config in the list, so reordering
                        // the list changes what it says. A blank name falls back to the unnamed
                        // label.
                        val name = configList.first().name.ifBlank { stringResource(R.string.embedding_unnamed) }
                        stringResource(R.string.memory_embedding_use_first, name)
                    } else {
                        stringResource(R.string.memory_no_embedding_config)
                    },
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        HorizontalDivider()
        for (config in configList) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(config) }
                    .padding(vertical = 8.dp)
            ) {
                // An id that matches no config leaves every radio, including the default,
                // unselected. Configs that share an id would show as selected together.
                RadioButton(selected = selectedId == config.id, onClick = null)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(
                        text = config.name.ifBlank { stringResource(R.string.embedding_unnamed) },
                        fontWeight = FontWeight.Medium
                    )
                    // This line is capped at one line, so a long base URL is cut off.
                    Text(
                        text = "${config.modelName} · ${config.baseUrl}",
                        fontSize = 11.sp,
                        maxLines = 1,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
