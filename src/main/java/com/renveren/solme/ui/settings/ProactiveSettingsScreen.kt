/*
 * Edits one conversation's proactive-message settings: on/off and notifications, send rules,
 * personality and the prompt templates. The screen loads the conversation's ProactiveConfig into
 * state. Every control builds a modified copy and sends it through a local update helper, which
 * replaces the state and then calls the saver for that section. Toggles and sliders save on each
 * change. The two template texts are held in separate state and written only when their button is
 * pressed. Turning messages on or off also starts or stops ProactiveScheduler, depending on
 * whether any conversation still has them enabled.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ProactiveConfig
import com.renveren.solme.data.model.TimeSlot
import com.renveren.solme.data.proactive.NotificationTestHelper
import com.renveren.solme.data.proactive.ProactiveScheduler
import com.renveren.solme.data.prompt.DefaultTemplates
import com.renveren.solme.ui.components.SolmeTextField
import com.renveren.solme.ui.theme.LocalSolmeColors
import kotlinx.coroutines.launch

/**
 * 单个会话的主动消息设置：开关与通知（[saveSettingsConfig]）、发送规则（[saveSendRulesConfig]）、
 * 性格（[savePersonalityConfig]）和内容模板（[saveContentTemplatesConfig]）。开关、滑块改动即存，
 * 模板点「保存模板」才存。
 */
@Composable
fun ProactiveSettingsScreen(conversationId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    val scope = rememberCoroutineScope()
    // The snackbar host state lives as long as the screen and is shared by every showMessage call.
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on conversationId, so opening another conversation reloads its config instead of
    // keeping the old one.
    var config by remember(conversationId) { mutableStateOf(DataStore.getProactiveConfig(context, conversationId)) }
    // The template field starts from what DefaultTemplates.resolveEffective returns for the stored
    // template under the proactive-prompt id. From then on it holds the user's unsaved edits.
    var promptTemplate by remember(conversationId) {
        mutableStateOf(DefaultTemplates.resolveEffective(context, DefaultTemplates.ID_PROACTIVE_PROMPT, config.promptTemplate))
    }
    // The unreplied prompt is resolved the same way under its own template id.
    var unrepliedPrompt by remember(conversationId) {
        mutableStateOf(DefaultTemplates.resolveEffective(context, DefaultTemplates.ID_PROACTIVE_UNREPLIED, config.unrepliedPrompt))
    }
    // The name for the test notification falls back in three steps: the TA's name when the
    // conversation has a non-empty taId and that TA has a non-empty name, then the conversation
    // title if non-empty, and otherwise "Solme".
    val taName = remember(conversationId) {
        val conv = DataStore.getConversationById(context, conversationId)
        conv?.taId?.takeIf { it.isNotEmpty() }?.let { DataStore.getTAById(context, it) }?.name?.takeIf { it.isNotEmpty() }
            ?: conv?.title?.takeIf { it.isNotEmpty() }
            ?: "Solme"
    }

    // The state is replaced before the save, so the UI shows the new values at once. The caller
    // picks which saver writes the change.
    fun update(newConfig: ProactiveConfig, save: (android.content.Context, ProactiveConfig) -> Unit) {
        config = newConfig
        save(context, newConfig)
    }

    // showSnackbar suspends until the message is dismissed, so it runs in the screen's scope
    // instead of blocking the click handler.
    fun showMessage(message: String) {
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    Scaffold(
        topBar = { SettingsSubTopBar(title = stringResource(R.string.notification_channel_proactive), onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = colors.pageBg
    ) { pv ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pv).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SettingsSection("设置") {
                // The toggle saves before it checks, so the query for enabled configs already sees
                // this conversation's new value.
                SettingsToggleItem(
                    icon = Icons.Default.Notifications,
                    title = "开启主动消息",
                    subtitle = "TA 会在合适的时间主动找你聊天",
                    checked = config.enabled,
                    onCheckedChange = { enabled ->
                        update(config.copy(enabled = enabled), ::saveSettingsConfig)
                        // Any conversation with proactive messages on keeps the scheduler running.
                        if (DataStore.getEnabledProactiveConfigs(context).isNotEmpty()) {
                            ProactiveScheduler.start(context)
                        } else {
                            ProactiveScheduler.stop(context)
                        }
                    }
                )
                SettingsToggleItem(
                    icon = Icons.Default.Visibility,
                    title = "显示内心 OS",
                    subtitle = "在主动消息上显示 TA 发消息前的内心活动",
                    checked = config.showOs,
                    onCheckedChange = { update(config.copy(showOs = it), ::saveSettingsConfig) }
                )
                SettingsToggleItem(
                    icon = Icons.Default.Visibility,
                    title = "显示 TA 放弃发送的消息",
                    subtitle = "TA 决定不发时，也把它想说的话留在聊天里",
                    checked = config.showAiDeclinedMessage,
                    onCheckedChange = { update(config.copy(showAiDeclinedMessage = it), ::saveSettingsConfig) }
                )
                // The test notification uses the resolved taName.
                SettingsClickableItem(
                    title = "测试通知",
                    subtitle = "发送一条测试通知，检查通知能否正常显示",
                    icon = Icons.Default.NotificationsActive,
                    onClick = {
                        NotificationTestHelper.sendTestNotification(context, taName)
                        showMessage("已发送测试通知")
                    }
                )
                SettingsClickableItem(
                    title = "重置通知渠道",
                    subtitle = "通知没有弹出或声音异常时，重建通知渠道",
                    icon = Icons.Default.Refresh,
                    onClick = {
                        NotificationTestHelper.resetNotificationChannel(context)
                        showMessage("通知渠道已重置")
                    }
                )
                // This only asks the scheduler for an immediate send and shows a confirmation; the
                // message itself arrives later.
                SettingsClickableItem(
                    title = "立即发送一条",
                    subtitle = "不看时间段和次数限制，让 TA 现在主动发一条消息",
                    icon = Icons.Default.Bolt,
                    onClick = {
                        ProactiveScheduler.triggerInstant(context, conversationId)
                        showMessage("已触发，TA 稍后会发来消息")
                    }
                )
            }

            SettingsSection("发送规则") {
                // The slider's float is truncated with toInt over 0 to 180 minutes. Every drag
                // step saves, so a drag can write many times.
                SettingsSliderItem(
                    icon = Icons.Default.Timer,
                    title = "冷却时间",
                    subtitle = "聊天或主动消息后至少间隔 ${config.cooldownMinutes} 分钟",
                    value = config.cooldownMinutes.toFloat(),
                    valueRange = 0f..180f,
                    onValueChange = { update(config.copy(cooldownMinutes = it.toInt()), ::saveSendRulesConfig) }
                )
                // The daily limit runs from 1 to 30, so the slider cannot set zero.
                SettingsSliderItem(
                    icon = Icons.Default.Schedule,
                    title = "每日上限",
                    subtitle = "每天最多主动发 ${config.maxPerDay} 条",
                    value = config.maxPerDay.toFloat(),
                    valueRange = 1f..30f,
                    onValueChange = { update(config.copy(maxPerDay = it.toInt()), ::saveSendRulesConfig) }
                )
                // backoffEnabled is tested with != false, so a config without a stored value shows
                // the switch as on.
                SettingsToggleItem(
                    icon = Icons.AutoMirrored.Filled.TrendingDown,
                    title = "未回复时退缩",
                    subtitle = "主动消息没有回复时，下一条等得更久",
                    checked = config.backoffEnabled != false,
                    onCheckedChange = { update(config.copy(backoffEnabled = it), ::saveSendRulesConfig) }
                )
                // Each slot's label is the localized name for its id when one exists, otherwise
                // its stored name. Hours are printed with two digits, so start 8 and end 22 read
                // "08:00 – 22:00".
                config.timeSlots.forEachIndexed { index, slot ->
                    val name = TimeSlot.nameRes(slot.id)?.let { stringResource(it) } ?: slot.name
                    // The change copies the slot list and replaces only the element at this index.
                    // The config therefore gets a new list instead of changing the one the UI is
                    // drawing.
                    SettingsToggleItem(
                        icon = Icons.Default.Schedule,
                        title = name,
                        subtitle = "%02d:00 – %02d:00".format(slot.startHour, slot.endHour),
                        checked = slot.enabled,
                        onCheckedChange = { enabled ->
                            val slots = config.timeSlots.toMutableList().also { it[index] = slot.copy(enabled = enabled) }
                            update(config.copy(timeSlots = slots), ::saveSendRulesConfig)
                        }
                    )
                }
            }

            // Both personality switches save through savePersonalityConfig.
            SettingsSection("性格") {
                SettingsToggleItem(
                    icon = Icons.Default.Waves,
                    title = "随性波动",
                    subtitle = "每次发送后，下一次的间隔随机变长或变短",
                    checked = config.volatilityEnabled,
                    onCheckedChange = { update(config.copy(volatilityEnabled = it), ::savePersonalityConfig) }
                )
                SettingsToggleItem(
                    icon = Icons.Default.Psychology,
                    title = "心情影响",
                    subtitle = "把 TA 当前的心情写进主动消息的提示里",
                    checked = config.moodEnabled,
                    onCheckedChange = { update(config.copy(moodEnabled = it), ::savePersonalityConfig) }
                )
            }

            SettingsSection("内容模板") {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Text typed here stays in local state only. Leaving without pressing the save
                    // button drops it.
                    SolmeTextField(
                        value = promptTemplate,
                        onValueChange = { promptTemplate = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("主动消息模板") },
                        minLines = 4
                    )
                    Text(
                        "可用占位符：{time} 时间、{mood} 心情、{behavior} 时间段行为、{time_since} 距上次聊天；以 [跳过] 开头的回复不发送",
                        color = colors.muted,
                        fontSize = 12.sp
                    )
                    SolmeTextField(
                        value = unrepliedPrompt,
                        onValueChange = { unrepliedPrompt = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("未回复提示") },
                        minLines = 2
                    )
                    Text("上一条主动消息没有回复时接在模板后面；{user_name} 为你的名字", color = colors.muted, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both templates are written in one update through
                        // saveContentTemplatesConfig, and then a localized confirmation is shown.
                        Button(onClick = {
                            update(
                                config.copy(promptTemplate = promptTemplate, unrepliedPrompt = unrepliedPrompt),
                                ::saveContentTemplatesConfig
                            )
                            showMessage(context.getString(R.string.workspace_saved))
                        }) { Text("保存模板") }
                    }
                }
            }
        }
    }
}
