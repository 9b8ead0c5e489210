/*
 * Refreshes every state holder of the TA home page from storage in one pass. Each storage read
 * (conversation, TA, model list, background, spark config) switches to Dispatchers.IO on its own.
 * All writes happen back on the caller's context, and the chat duration and spark result are also
 * computed there. loadedState is written last, after every other holder has its value.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.spark.SparkCalculator
import com.renveren.solme.data.usage.AppUsageTracker
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TA 主页的整体重读：会话、TA、模型列表、名字、头像（会话头像优先，否则 TA 头像）、主页背景、
 * 累计聊天时长和火花（开启时按会话的规则计算），最后置 loaded。读取在 IO 线程，状态在调用方线程写入。
 */
internal suspend fun reload(
    context: Context,
    conversationId: String,
    conversationState: MutableState<Conversation?>,
    taState: MutableState<TA?>,
    modelsState: MutableState<List<ApiConfig>>,
    editNameState: MutableState<String>,
    avatarPathState: MutableState<String>,
    avatarOriginalPathState: MutableState<String>,
    avatarVersionState: MutableIntState,
    agentNameState: MutableState<String>,
    taBgUriState: MutableState<String>,
    taBgVersionState: MutableIntState,
    chatDurationMillisState: MutableState<Long>,
    sparkEnabledState: MutableState<Boolean>,
    sparkAliveState: MutableState<Boolean>,
    sparkStreakState: MutableState<Int>,
    loadedState: MutableState<Boolean>
) {
    val conv = withContext(Dispatchers.IO) { DataStore.getConversationById(context, conversationId) }
    // The TA lookup depends on the conversation: a missing conversation or an empty taId leaves
    // the TA null.
    val ta = withContext(Dispatchers.IO) {
        conv?.taId?.takeIf { it.isNotEmpty() }?.let { DataStore.getTAById(context, it) }
    }
    val models = withContext(Dispatchers.IO) { DataStore.getAllApiConfigs(context) }
    conversationState.value = conv
    taState.value = ta
    modelsState.value = models

    // The TA name wins. With no TA the conversation title is used, and with neither the name
    // becomes empty.
    val name = ta?.name ?: conv?.title.orEmpty()
    agentNameState.value = name
    editNameState.value = name

    // 会话的 avatarEmoji 存的是头像路径
    val convAvatar = conv?.avatarEmoji.orEmpty().takeIf { it.isNotBlank() && File(it).exists() }
    // The original path comes from the same source as the shown avatar, so the two never mix. A
    // blank value or a missing file on the conversation side switches both to the TA's paths.
    avatarPathState.value = convAvatar ?: ta?.avatarPath.orEmpty()
    avatarOriginalPathState.value = if (convAvatar != null) conv?.avatarOriginalPath.orEmpty() else ta?.avatarOriginalPath.orEmpty()
    // Bumped on every reload, even when the path string is unchanged.
    avatarVersionState.intValue += 1

    val bg = withContext(Dispatchers.IO) { TaBackgroundStore.get(context, conversationId) }
    // The background version moves only on a real change. Reading the same builtin key twice
    // leaves it as it is, while going from "" to a builtin key bumps it once.
    if (bg != taBgUriState.value) {
        taBgUriState.value = bg
        taBgVersionState.intValue += 1
    }

    chatDurationMillisState.value = AppUsageTracker.getTotalChatUsageMillis(conversationId)

    val sparkConfig = withContext(Dispatchers.IO) { DataStore.getSparkConfig(context, conversationId) }
    sparkEnabledState.value = sparkConfig.enabled
    // With sparks disabled, the state is reset to not alive with a zero streak, so values from an
    // earlier enabled reload are not kept.
    if (sparkConfig.enabled) {
        val spark = SparkCalculator.compute(context, conversationId, sparkConfig.rule)
        sparkAliveState.value = spark.alive
        sparkStreakState.value = spark.streak
    } else {
        sparkAliveState.value = false
        sparkStreakState.value = 0
    }
    loadedState.value = true
}
