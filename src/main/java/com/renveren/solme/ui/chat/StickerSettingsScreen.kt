/*
 * Shows a modal bottom sheet with one conversation's sticker settings: the send_sticker tool
 * switch, the vision-sticker switch and range, which sticker packs are enabled, and the per-reply
 * and cooldown limits. Each setting is read once into remembered Compose state, and most of these
 * are keyed on conversationId. Every control writes its state and also persists the new value at
 * once through StickerConfig or ToolRegistry, so the sheet has no save step. The pack list comes
 * from StickerStore, sorted by the saved pack order. A LaunchedEffect recounts stickers per pack
 * whenever that list object is replaced. Long-pressing a pack opens a menu that moves it to the
 * front and reloads the list.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.CircleHelp
import com.composables.icons.lucide.Lucide
import com.renveren.solme.R
import com.renveren.solme.agent.ToolRegistry
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.sticker.StickerConfig
import com.renveren.solme.data.local.sticker.StickerPackEntity
import com.renveren.solme.data.local.sticker.StickerStore
import com.renveren.solme.ui.components.SolmeSlider

// Packs missing from the saved order are placed last.
private fun sortPacksByOrder(packs: List<StickerPackEntity>, order: List<String>): List<StickerPackEntity> {
    // Each id maps to its position in the saved order. If an id appears twice, associate keeps the
    // later index.
    val rank = order.withIndex().associate { (index, id) -> id to index }
    // For example, order ["b","a"] with packs a, b and c gives ranks b=0, a=1 and c=MAX_VALUE, so
    // the result is b, a, c. sortedBy is stable, so several unranked packs keep the order
    // getAllPacks returned them in.
    return packs.sortedBy { rank[it.id] ?: Int.MAX_VALUE }
}

/**
 * onSendStickerChanged runs after every change of the send_sticker switch. When onManagePacks is
 * null, the manage button is not shown.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun StickerSettingsSheet(
    conversationId: String,
    onDismiss: () -> Unit,
    onSendStickerChanged: (() -> Unit)? = null,
    onManagePacks: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // With skipPartiallyExpanded set to false, the sheet can rest half-open before it is fully
    // expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Used below to cap the sheet content at 85% of the screen height.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp

    // Keyed on conversationId, so opening the sheet for another conversation re-reads the flag.
    // The tool id "send_sticker" must match the id the switch writes back to ToolRegistry.
    val enabled = remember(conversationId) {
        mutableStateOf(ToolRegistry.isToolEnabled(context, conversationId, "send_sticker"))
    }
    // getAllPacks takes no conversation, so the list is shared by all conversations and this
    // remember has no key. It is replaced only by the move-to-front action.
    val allPacks = remember {
        mutableStateOf(
            sortPacksByOrder(StickerStore.getAllPacks(context), StickerConfig.getPackOrder(context))
        )
    }
    // Starts empty, so every pack shows a count of 0 until the effect below has run.
    val packCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // The key is the list value itself, so assigning a new list to allPacks restarts the count.
    // Packs that have no stickers do not appear in the grouped map.
    LaunchedEffect(allPacks.value) {
        val allStickers = StickerStore.getStickersByPacks(context, allPacks.value.map { it.id })
        packCounts.value = allStickers.groupBy { it.packId }.mapValues { it.value.size }
    }

    // Holds the id of the pack whose long-press menu is open, or null when no menu is open.
    // Because it is a single value, at most one menu is shown at a time.
    val selectedPackId = remember { mutableStateOf<String?>(null) }
    // The set of pack ids enabled for this conversation. The switch and the pack rows both read
    // it.
    val enabledPacks = remember(conversationId) {
        mutableStateOf(StickerConfig.getEnabledPacks(context, conversationId))
    }

    // Replaces the state with a new set and then persists that whole set. Because it is a set,
    // enabling an id that is already present or disabling one that is absent leaves the contents
    // unchanged, though the set is still written again.
    fun togglePack(
        context: Context,
        conversationId: String,
        enabledPacks: MutableState<Set<String>>,
        packId: String,
        enabled: Boolean
    ) {
        enabledPacks.value = if (enabled) enabledPacks.value + packId else enabledPacks.value - packId
        StickerConfig.setEnabledPacks(context, conversationId, enabledPacks.value)
    }

    // The frequency limits are per conversation and are re-read when conversationId changes.
    val maxPerReply = remember(conversationId) {
        mutableIntStateOf(StickerConfig.getMaxPerReply(context, conversationId))
    }
    val cooldown = remember(conversationId) {
        mutableIntStateOf(StickerConfig.getCooldownMessages(context, conversationId))
    }

    // Stored separately from supportsVision, so this flag can be true while the model cannot use
    // it.
    val visionEnabled = remember(conversationId) {
        mutableStateOf(StickerConfig.isVisionStickerEnabled(context, conversationId))
    }
    val visionRange = remember(conversationId) {
        mutableIntStateOf(StickerConfig.getVisionStickerRange(context, conversationId))
    }

    // Uses the conversation's own API config when it names one and that config is found.
    // Otherwise, including when the conversation is missing, it falls back to the default config.
    // A null result counts as no support. It is computed once per conversation, so changes to the
    // config made while the sheet is open are not picked up.
    val supportsVision = remember(conversationId) {
        val conv = DataStore.getConversationById(context, conversationId)
        val api = conv?.apiConfigId?.let { DataStore.getApiConfigById(context, it) }
            ?: DataStore.getDefaultApiConfig(context)
        api?.supportsVision == true
    }
    val showVisionHelp = remember { mutableStateOf(false) }

    // Dismissal is handed entirely to the caller through onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // heightIn comes before verticalScroll so the scroll area has a bounded height. The
        // padding comes after it, so the padding scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = screenHeight * 0.85f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(R.string.sticker_settings_title),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f))
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                stringResource(R.string.sticker_settings_toggle_title),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Text(
                                if (enabled.value) stringResource(R.string.sticker_settings_toggle_on) else stringResource(R.string.sticker_settings_toggle_off),
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                stringResource(R.string.sticker_settings_agent_note),
                                fontSize = 10.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                                modifier = Modifier.padding(top = 4.dp)
                            )
                        }
                        // The tool is turned on even when no pack is enabled; the toast only warns
                        // the user. The caller is notified after the state and the persisted flag
                        // are both updated.
                        Switch(
                            checked = enabled.value,
                            onCheckedChange = {
                                enabled.value = it
                                ToolRegistry.setToolEnabled(context, conversationId, "send_sticker", it)
                                if (it && enabledPacks.value.isEmpty()) {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.sticker_settings_packs_none),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                onSendStickerChanged?.invoke()
                            }
                        )
                    }

                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 10.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                    )

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                stringResource(R.string.sticker_vision_toggle_title),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                            // The when checks supportsVision first, so the no-support text wins
                            // even if the stored vision flag is true.
                            Text(
                                when {
                                    !supportsVision -> stringResource(R.string.sticker_vision_no_support)
                                    visionEnabled.value -> stringResource(R.string.sticker_vision_toggle_on)
                                    else -> stringResource(R.string.sticker_vision_toggle_off)
                                },
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // When vision is unsupported the switch is disabled but still shows the
                        // stored value.
                        Switch(
                            checked = visionEnabled.value,
                            enabled = supportsVision,
                            onCheckedChange = {
                                visionEnabled.value = it
                                StickerConfig.setVisionStickerEnabled(context, conversationId, it)
                            }
                        )
                    }
                }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            stringResource(R.string.sticker_settings_packs_section),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.weight(1f)
                        )
                        // Creating, renaming and filling packs happens on the pack screen.
                        if (onManagePacks != null) {
                            // Shown only when the caller supplied a handler.
                            TextButton(onClick = onManagePacks) { Text("管理表情包", fontSize = 12.sp) }
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))

                    // Reuses the same string as the toast the switch shows when no pack is
                    // enabled.
                    if (allPacks.value.isEmpty()) {
                        Text(stringResource(R.string.sticker_settings_packs_none),
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    } else {
                        for (pack in allPacks.value) {
                            // The Box lets the dropdown below anchor to this pack's row.
                            Box(contentAlignment = Alignment.TopStart) {
                                // A tap flips this pack's enabled state, and a long press selects
                                // the pack for the menu. The Checkbox toggles through the same
                                // helper, so both paths keep the state and storage in step.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .combinedClickable(
                                            onClick = {
                                                val nowEnabled = !enabledPacks.value.contains(pack.id)
                                                togglePack(context, conversationId, enabledPacks, pack.id, nowEnabled)
                                            },
                                            onLongClick = {
                                                selectedPackId.value = pack.id
                                            }
                                        )
                                        .padding(vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        Icons.Default.EmojiEmotions,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                    Spacer(modifier = Modifier.width(10.dp))
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(pack.name, fontSize = 14.sp)
                                        // Falls back to 0 while the counts are still loading and
                                        // for packs that have no stickers.
                                        Text(
                                            stringResource(R.string.sticker_pack_count, packCounts.value[pack.id] ?: 0),
                                            fontSize = 11.sp,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                    Checkbox(
                                        checked = enabledPacks.value.contains(pack.id),
                                        onCheckedChange = {
                                            togglePack(context, conversationId, enabledPacks, pack.id, it)
                                        }
                                    )
                                }

                                // The menu is composed only for the selected pack and is always
                                // expanded while composed. Dismissing it clears the selection,
                                // which removes it.
                                if (selectedPackId.value == pack.id) {
                                    DropdownMenu(
                                        expanded = true,
                                        onDismissRequest = { selectedPackId.value = null }
                                    ) {
                                        // A disabled item used as a header that shows the pack
                                        // name.
                                        DropdownMenuItem(
                                            text = {
                                                Text(pack.name,
                                                    fontSize = 13.sp,
                                                    fontWeight = FontWeight.Medium
                                                )
                                            },
                                            onClick = {},
                                            enabled = false
                                        )
                                        // Both the packs and the order are read again after the
                                        // move, so the list shows the new order. The new list
                                        // object also restarts the count effect, and clearing the
                                        // selection closes the menu.
                                        DropdownMenuItem(
                                            text = { Text(stringResource(R.string.sticker_settings_pack_top), fontSize = 12.sp) },
                                            onClick = {
                                                StickerConfig.movePackToFront(context, pack.id)
                                                allPacks.value = sortPacksByOrder(StickerStore.getAllPacks(context), StickerConfig.getPackOrder(context))
                                                selectedPackId.value = null
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        stringResource(R.string.sticker_settings_freq_section),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(8.dp))

                    // it.toInt() truncates toward zero, so a value such as 2.9 is stored as 2.
                    // Every change is written to storage immediately, not only when the drag ends.
                    SolmeSlider(
                        value = maxPerReply.intValue.toFloat(),
                        onValueChange = {
                            maxPerReply.intValue = it.toInt()
                            StickerConfig.setMaxPerReply(context, conversationId, maxPerReply.intValue)
                        },
                        label = stringResource(R.string.sticker_settings_max_per_reply),
                        unit = stringResource(R.string.sticker_settings_unit_ge),
                        valueRange = 1f..3f,
                        steps = 1,
                        maxDigits = 1
                    )
                    Text(
                        stringResource(R.string.sticker_settings_max_per_reply_hint),
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                        modifier = Modifier.padding(top = 4.dp)
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // Covers 0 to 20. It is persisted on every change, just like the per-reply
                    // limit.
                    SolmeSlider(
                        value = cooldown.intValue.toFloat(),
                        onValueChange = {
                            cooldown.intValue = it.toInt()
                            StickerConfig.setCooldownMessages(context, conversationId, cooldown.intValue)
                        },
                        label = stringResource(R.string.sticker_settings_cooldown),
                        unit = stringResource(R.string.sticker_settings_unit_tiao),
                        valueRange = 0f..20f,
                        steps = 19,
                        maxDigits = 2
                    )
                    Text(
                        stringResource(R.string.sticker_settings_cooldown_hint),
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                        modifier = Modifier.padding(top = 4.dp)
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // The range applies only when the user has enabled vision stickers and the
                    // model supports vision.
                    val rangeActive = visionEnabled.value && supportsVision
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The slider stays interactive. When the range is inactive, graphicsLayer
                        // dims it to 0.4 alpha and the onValueChange guard below ignores changes,
                        // so the stored range is left as it was.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .graphicsLayer { alpha = if (rangeActive) 1f else 0.4f }
                        ) {
                            SolmeSlider(
                                value = visionRange.intValue.toFloat(),
                                onValueChange = {
                                    if (rangeActive) {
                                        visionRange.intValue = it.toInt()
                                        StickerConfig.setVisionStickerRange(context, conversationId, visionRange.intValue)
                                    }
                                },
                                label = stringResource(R.string.sticker_vision_range_label),
                                unit = stringResource(R.string.sticker_settings_unit_tiao),
                                valueRange = 0f..10f,
                                steps = 9,
                                maxDigits = 2
                            )
                        }
                        // Opens the help dialog that is declared after the sheet.
                        Icon(
                            Lucide.CircleHelp,
                            contentDescription = stringResource(R.string.sticker_vision_help_cd),
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .size(18.dp)
                                .clickable { showVisionHelp.value = true },
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The hint text changes with rangeActive to match the dimmed or active slider.
                    Text(
                        if (rangeActive) stringResource(R.string.sticker_vision_range_hint)
                        else stringResource(R.string.sticker_vision_range_hint_disabled),
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
        }
    }

    // Declared after the ModalBottomSheet rather than inside its content. It is shown while
    // showVisionHelp is true, and both the confirm button and dismissal set it back to false.
    if (showVisionHelp.value) {
        AlertDialog(
            onDismissRequest = { showVisionHelp.value = false },
            confirmButton = {
                TextButton(onClick = { showVisionHelp.value = false }) { Text(stringResource(R.string.sticker_vision_help_ok)) }
            },
            title = {
                Text(
                    stringResource(R.string.sticker_vision_help_title),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    stringResource(R.string.sticker_vision_help_body),
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            }
        )
    }
}
