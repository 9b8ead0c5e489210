package com.renveren.solme.ui.ta

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.model.TagGroup
import com.renveren.solme.ui.components.SolmeTextField
import com.renveren.solme.ui.settings.SettingsClickableItem
import com.renveren.solme.ui.settings.SettingsSection
import com.renveren.solme.ui.settings.SettingsSubTopBar
import com.renveren.solme.ui.theme.LocalSolmeColors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 创建 TA：名字（必填，写进工作区的 persona.md）、昵称（留空用名字）、头像、补充人设、分组、模型，
 * 以及可选的自定义会话 ID（第一次打开会话时使用）。保存后回调 onCreated。
 */
@Composable
fun CreateTaScreen(onBack: () -> Unit, onCreated: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = LocalSolmeColors.current
    val personaName = remember { mutableStateOf("") }
    val personaExtra = remember { mutableStateOf("") }
    val avatarPath = remember { mutableStateOf(CreateTAStateHolder.avatarPath) }
    val nickname = remember { mutableStateOf("") }
    val selectedGroupId = remember { mutableStateOf(TA.DEFAULT_GROUP_ID) }
    val selectedModelId = remember { mutableStateOf("") }
    val customConvId = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val nameError = remember { mutableStateOf(false) }
    val groups = remember { mutableStateOf(emptyList<TagGroup>()) }
    val models = remember { mutableStateOf(emptyList<ApiConfig>()) }
    val showGroupPicker = remember { mutableStateOf(false) }
    val showModelPicker = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            loadTagGroupsAndModels(context, groups, models)
            DataStore.getDefaultApiConfig(context)?.let { selectedModelId.value = it.id }
        }
    }

    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                val path = withContext(Dispatchers.IO) { copyTempAvatar(context, uri) }
                if (path.isNotEmpty()) {
                    avatarPath.value = path
                    CreateTAStateHolder.avatarPath = path
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().background(colors.pageBg)) {
        SettingsSubTopBar(title = "创建 TA", onBack = onBack) {
            TextButton(
                onClick = {
                    if (personaName.value.isBlank()) {
                        nameError.value = true
                        return@TextButton
                    }
                    saving.value = true
                    scope.launch {
                        saveAndFinish(
                            context, personaName, personaExtra, avatarPath, nickname,
                            selectedGroupId, selectedModelId, customConvId, saving, onCreated,
                        )
                    }
                },
                enabled = !saving.value,
            ) { Text("创建", fontSize = 16.sp) }
        }
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 8.dp)
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f))
                    .clickable { avatarPicker.launch("image/*") },
                contentAlignment = Alignment.Center,
            ) {
                if (avatarPath.value.isNotEmpty()) {
                    AsyncImage(File(avatarPath.value), "头像", Modifier.size(88.dp), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Default.AddAPhoto, "选择头像", tint = MaterialTheme.colorScheme.primary)
                }
            }
            SolmeTextField(
                value = personaName.value,
                onValueChange = { personaName.value = it; nameError.value = false },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("名字") },
                singleLine = true,
            )
            if (nameError.value) {
                Text("请填写 TA 的名字", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            SolmeTextField(
                value = nickname.value,
                onValueChange = { nickname.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("昵称（选填，留空用名字）") },
                singleLine = true,
            )
            SolmeTextField(
                value = personaExtra.value,
                onValueChange = { personaExtra.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("人设补充（选填）") },
                minLines = 3,
            )
            SettingsSection("设置") {
                SettingsClickableItem(
                    title = "分组",
                    subtitle = groups.value.firstOrNull { it.id == selectedGroupId.value }?.name ?: TA.DEFAULT_GROUP_NAME,
                    onClick = { showGroupPicker.value = true },
                )
                SettingsClickableItem(
                    title = "模型",
                    subtitle = models.value.firstOrNull { it.id == selectedModelId.value }?.name ?: "未选择",
                    onClick = { showModelPicker.value = true },
                )
            }
            SolmeTextField(
                value = customConvId.value,
                onValueChange = { customConvId.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("会话 ID（选填）") },
                singleLine = true,
            )
            Spacer(Modifier.height(24.dp))
        }
    }

    if (showGroupPicker.value) {
        PickerDialog("分组", groups.value.map { it.id to it.name }, selectedGroupId.value, { showGroupPicker.value = false }) {
            selectedGroupId.value = it
        }
    }
    if (showModelPicker.value) {
        PickerDialog("模型", models.value.map { it.id to it.name }, selectedModelId.value, { showModelPicker.value = false }) {
            selectedModelId.value = it
        }
    }
}

/** 单选列表对话框：选中一项即关闭。 */
@Composable
internal fun PickerDialog(
    title: String,
    options: List<Pair<String, String>>,
    selectedId: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                if (options.isEmpty()) Text("暂无可选项", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                options.forEach { (id, label) ->
                    Text(
                        text = if (id == selectedId) "$label ✓" else label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(id); onDismiss() }
                            .padding(vertical = 12.dp),
                        fontSize = 16.sp,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 把选中的图片复制到 filesDir/ta_avatars 下的临时文件（保存 TA 时改成正式文件名），失败返回 ""。 */
private fun copyTempAvatar(context: Context, uri: Uri): String {
    val dir = File(context.filesDir, "ta_avatars")
    if (!dir.exists()) dir.mkdirs()
    val file = File(dir, "tmp_avatar_${System.currentTimeMillis()}.jpg")
    return try {
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        } ?: return ""
        file.absolutePath
    } catch (e: Exception) {
        file.delete()
        ""
    }
}
