package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// --- Private Helpers ---

// Counts the non-blank markdown chunks found in the workspace directory.
private fun countChunks(
    context: Context,
    wsDir: File,
    cid: String,
    rebuildState: MutableState<RebuildProgress?>,
): Int {
        // The walk descends into subdirectories. Files whose base name ends with the chunk suffix
        // prefix are excluded, so only the remaining .md files are chunked and counted.
        val allChunks = wsDir.walkTopDown()
            .filter { it.isFile && it.extension == "md" && !it.nameWithoutExtension.endsWith(com.renveren.solme.data.Config.Search.CHUNK_SUFFIX_PREFIX) }
            .flatMap { file ->
                val fileScope = com.renveren.solme.engine.sandbox.AgentSandbox.resolveFileScope(file)
                // invariantSeparatorsPath always uses '/', so classifySource gets the same form,
                // such as "notes/a.md", on every platform.
                val rel = file.relativeTo(wsDir).invariantSeparatorsPath
                val source = com.renveren.solme.engine.rag.MemoryParser.classifySource(rel, fileScope)
                // Chunks are capped at CHUNK_MAX_CHARS, and consecutive chunks share
                // CHUNK_OVERLAP_CHARS of text. Overlapping text therefore counts toward more than
                // one chunk.
                com.renveren.solme.engine.rag.MemoryParser.chunkByMarkdownAppend(file, maxCharsPerChunk = com.renveren.solme.data.Config.Memory.CHUNK_MAX_CHARS, overlapChars = com.renveren.solme.data.Config.Memory.CHUNK_OVERLAP_CHARS, markdownPreprocessor = com.renveren.solme.engine.rag.MarkdownPreprocessor, chunkSuffixFormat = com.renveren.solme.data.Config.Search.CHUNK_SUFFIX_FORMAT, baseDir = wsDir)
                    .filter { it.text.isNotBlank() }
                    .map { EmbeddingPipeline.buildChunkInfo(it, file, wsDir, cid, com.renveren.solme.data.Config.Search.CHUNK_SUFFIX_FORMAT, source) }
            }
            // The total counts only chunks with non-blank text, so a workspace with no qualifying
            // .md files gives 0.
            allChunks.size
    }

// --- Empty callbacks ---

fun mcNoop250() = Unit
fun mcNoop252() = Unit

// --- State readers/writers ---

private fun mcRd256(m: MutableState<Boolean>): Boolean = m.value
private fun mcWr257(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun mcRd259(m: MutableState<Boolean>): Boolean = m.value
private fun mcWr260(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun mcRd262(m: MutableState<Boolean>): Boolean = m.value
private fun mcWr263(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun mcRd265(m: MutableState<Float>): Float = m.value
private fun mcWr266(m: MutableState<Float>, v: Float) { m.value = v }

private fun mcRd268(m: MutableState<Float>): Float = m.value
private fun mcWr269(m: MutableState<Float>, v: Float) { m.value = v }

private fun mcRd271(m: MutableState<Int>): Int = m.value
private fun mcWr272(m: MutableState<Int>, v: Int) { m.value = v }

private fun mcRd274(m: MutableState<Int>): Int = m.value
private fun mcWr275(m: MutableState<Int>, v: Int) { m.value = v }

private fun mcRd277(m: MutableState<Int>): Int = m.value
private fun mcWr278(m: MutableState<Int>, v: Int) { m.value = v }

private fun mcRd280(m: MutableState<Int>): Int = m.value
private fun mcWr281(m: MutableState<Int>, v: Int) { m.value = v }

private fun mcRd283(m: MutableState<Float>): Float = m.value
private fun mcWr284(m: MutableState<Float>, v: Float) { m.value = v }

private fun mcRd286(m: MutableState<Boolean>): Boolean = m.value
private fun mcWr287(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun mcRd289(m: MutableState<Boolean>): Boolean = m.value
private fun mcWr290(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun mcRd292(m: MutableState<Boolean>): Boolean = m.value
private fun mcWr293(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun mcRd295(m: MutableState<Boolean>): Boolean = m.value
private fun mcWr296(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun mcRd298(m: MutableState<Boolean>): Boolean = m.value
private fun mcWr299(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun mcRd301(m: MutableState<String>): String = m.value

private fun mcRd304(m: MutableState<Boolean>): Boolean = m.value
fun mcWr305(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun mcRd307(m: MutableState<Boolean>): Boolean = m.value
fun mcWr308(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun mcRd310(m: MutableState<Boolean>): Boolean = m.value
private fun mcWr311(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun mcRd313(m: MutableState<RebuildProgress?>): RebuildProgress? = m.value

private fun startRebuild(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    cid: String,
    snackbarHostState: SnackbarHostState,
    rebuildState: MutableState<RebuildProgress?>,
) {
    // The coroutine belongs to the caller's scope, so cancelling that scope stops the count and
    // the snackbar.
    scope.launch {
        val wsDir = resolveWorkspaceDir(context, cid)
        // Walking and reading files runs on the IO dispatcher to keep the caller's thread free.
        // The code after this block resumes on the scope's own dispatcher.
        val count = kotlinx.coroutines.withContext(Dispatchers.IO) {
            countChunks(context, wsDir, cid, rebuildState)
        }
        // The progress state is cleared before the snackbar because showSnackbar suspends until
        // the message is dismissed or times out. Clearing it afterwards would leave progress
        // showing for that whole time.
        mcWr314(rebuildState, null)
        snackbarHostState.showSnackbar(context.getString(R.string.memory_rebuild_done, count))
    }
}

// --- Section Content ---

@Composable
fun memorySearchMethodTitle(onBack: () -> Unit) {
    SettingsSubTopBar(title = stringResource(R.string.memory_search_method), onBack = onBack)
}
@Composable
fun memorySearchSnackbar(hostState: SnackbarHostState) {
    SnackbarHost(hostState)
}

@Composable
fun memorySearchSectionContent(
    context: Context,
    conversationId: String,
    stateA: MutableState<*>,
    stateB: MutableState<*>,
    onAction: () -> Unit,
    stateC: MutableState<*>,
    stateD: MutableState<*>,
    stateE: MutableState<*>,
    stateF: MutableState<*>,
    stateG: MutableState<*>,
    stateH: MutableState<*>,
    stateI: MutableState<*>,
    stateJ: MutableState<*>,
    stateK: MutableState<*>,
    stateL: MutableState<*>,
    stateM: MutableState<*>,
    stateN: MutableState<*>,
    stateO: MutableState<*>,
    stateP: MutableState<*>,
    padding: PaddingValues,
) {
    // The outer padding is applied before verticalScroll, so the scrolling area stays inside it.
    // The 16.dp padding comes after, so it scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SettingsSection(title = stringResource(R.string.memory_search_method)) {
            // Passing this hands the section's scope to the column content, so its children use
            // that scope's layout.
            memorySearchSectionColumnContent(
                context, conversationId, stateA, stateB, onAction, stateC, stateD, stateE, stateF, stateG,
                stateH, stateI, stateJ, stateK, stateL, stateM, stateN, stateO, stateP, this
            )
                }
            }
        }
