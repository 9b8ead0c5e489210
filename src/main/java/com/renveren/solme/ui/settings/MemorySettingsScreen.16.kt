/*
 * Shows a modal picker of embedding configurations and reports the user's choice through onSelect,
 * passing a config id, or null for the system default. The caller owns the current selection and
 * visibility: the dialog never closes itself on selection, so onSelect must dismiss it if that is
 * wanted. Highlighting follows currentConfigId, and falls back to the config flagged isDefault
 * when no id is set.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.renveren.solme.data.model.EmbeddingConfig

@Composable
private fun EmbeddingConfigSelectDialog(
    title: String,
    configs: List<EmbeddingConfig>,
    currentConfigId: String?,
    showSystemDefault: Boolean,
    onSelect: (String?) -> Unit,
    onDismiss: () -> Unit,
    onManageConfigs: (() -> Unit)? = null,
) {
    // The confirm slot, the close button and taps outside the dialog all call onDismiss, so none
    // of them changes the selection.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("取消", fontSize = 12.sp)
            }
        },
        dismissButton = {
            Row {
                // Optional extra action, shown only when a handler is supplied
                if (onManageConfigs != null) {
                    TextButton(onClick = onManageConfigs) {
                        Text("管理", fontSize = 12.sp)
                    }
                }
                TextButton(onClick = onDismiss) {
                    Text("关闭", fontSize = 12.sp)
                }
            }
        },
        title = { Text(title, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface) },
        text = {
            Column {
                // A null argument to onSelect stands for the system default; with
                // showSystemDefault false the user cannot pick null from here.
                if (showSystemDefault) {
                    TextButton(
                        onClick = { onSelect(null) },
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.tertiary,
                        ),
                    ) {
                        Text(
                            "使用系统默认",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.tertiary,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                // Example: with configs A (isDefault) and B, a null currentConfigId highlights A,
                // while "B" highlights only B. An id that matches no config highlights nothing,
                // and duplicate ids highlight every match. An empty list leaves only the optional
                // system-default row.
                configs.forEach { config ->
                    val isSelected = if (currentConfigId == null) config.isDefault
                    else config.id == currentConfigId
                    TextButton(
                        onClick = { onSelect(config.id) },
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.tertiary,
                            containerColor = Color.Transparent,
                        ),
                    ) {
                        // The default suffix appears only when the default is selected implicitly,
                        // so with an explicit id the default config shows just its name.
                        Text(
                            "${config.name}${if (config.isDefault && currentConfigId == null) " (默认)" else ""}",
                            fontSize = 12.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (isSelected) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        },
    )
}
