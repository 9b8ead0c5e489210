/*
 * Runs the last step of TA creation on the IO dispatcher: it gets a folder name from the trimmed
 * persona name, writes the persona there, renames avatar images under ta_avatars to id-based
 * names, and persists the TA. The original-image path is read from CreateTAStateHolder rather than
 * from a parameter, so the holder must be filled first, and it is reset afterwards. The saving
 * flag and callback run only after the IO block returns.
 */
package com.renveren.solme.ui.ta

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.workspace.WorkspaceManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Save persona to workspace, create and store the TA record, then clear saving state and notify. */
suspend fun saveAndFinish(
    context: Context,
    personaNameState: MutableState<String>,
    personaExtraState: MutableState<String>,
    avatarPathState: MutableState<String>,
    nicknameState: MutableState<String>,
    selectedGroupIdState: MutableState<String>,
    selectedModelIdState: MutableState<String>,
    customConvIdState: MutableState<String>,
    savingState: MutableState<Boolean>,
    onCreated: () -> Unit
) {
    withContext(Dispatchers.IO) {
        val taName = WorkspaceManager.generateUniqueFolderName(context, personaNameState.value.trim())
        val taFolder = WorkspaceManager.getTAFolder(context, taName)
        WorkspaceManager.writePersonaWithName(context, taFolder.name, personaNameState.value.trim(), personaExtraState.value)

        val id = UUID.randomUUID().toString()

        // Rename temp avatar files to proper name
        var finalAvatarPath = avatarPathState.value
        var finalOriginalPath = CreateTAStateHolder.avatarOriginalPath
        // 裁剪后的图
        if (avatarPathState.value.startsWith(File(context.filesDir, "ta_avatars").absolutePath)) {
            val tempFile = File(avatarPathState.value)
            if (tempFile.exists()) {
                // id.take(8) keeps the first eight UUID characters, giving a name like
                // ta_1a2b3c4d_<millis>.jpg; if renameTo fails, the TA keeps the temporary path.
                val newFile = File(context.filesDir, "ta_avatars/ta_${id.take(8)}_${System.currentTimeMillis()}.jpg")
                if (tempFile.renameTo(newFile)) finalAvatarPath = newFile.absolutePath
            }
        }
        // 原始大图（仅处理 ta_avatars 下的文件）
        if (finalOriginalPath.startsWith(File(context.filesDir, "ta_avatars").absolutePath)) {
            val originalFile = File(finalOriginalPath)
            if (originalFile.exists()) {
                val newOriginalFile = File(context.filesDir, "ta_avatars/ta_${id.take(8)}_original_${System.currentTimeMillis()}.jpg")
                if (originalFile.renameTo(newOriginalFile)) finalOriginalPath = newOriginalFile.absolutePath
            }
        }

        // A blank nickname falls back to the trimmed persona name, e.g. nickname "  " with persona
        // " Mia " gives "Mia".
        val actualNickname = nicknameState.value.ifBlank { personaNameState.value.trim() }

        val ta = TA(
            id = id,
            name = actualNickname,
            avatarPath = finalAvatarPath,
            groupId = selectedGroupIdState.value,
            workspaceFolder = taFolder.name,
            apiConfigId = selectedModelIdState.value,
            avatarOriginalPath = finalOriginalPath
        )
        DataStore.saveTA(context, ta)

        // 创建会话时的自定义会话 ID 延迟绑定
        if (customConvIdState.value.isNotBlank()) {
            // Keyed by the new TA id as pending_conv_id_<id>; apply() writes asynchronously.
            context.getSharedPreferences("solme_data", Context.MODE_PRIVATE)
                .edit().putString("pending_conv_id_$id", customConvIdState.value).apply()
        }

        // Clean up
        CreateTAStateHolder.reset()
    }
    // Runs outside withContext, on the caller's dispatcher; if anything above throws, saving stays
    // true and onCreated is never called.
    savingState.value = false
    onCreated()
}
