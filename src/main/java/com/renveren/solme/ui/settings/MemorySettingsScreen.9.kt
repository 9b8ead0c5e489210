/*
 * Counts markdown chunks in a workspace and lays out the memory search settings screen.
 * countChunks walks the workspace, splits each markdown file through the memory parser and counts
 * the non-blank chunks. The composable wraps one titled settings section in a padded, scrolling
 * column and passes its state holders, callback and section scope through unchanged.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import java.io.File

// --- Private Helpers ---

// Counts the non-blank markdown chunks found in the workspace directory.
private fun countChunks(
    context: Context,
    wsDir: File,
    cid: String,
    rebuildState: MutableState<RebuildProgress?>,
): Int {
        // walkTopDown yields a lazy sequence, so no file is read or chunked until count runs.
        // Files whose base name ends in CHUNK_SUFFIX_PREFIX are left out of the walk.
        val allChunks = wsDir.walkTopDown()
            .filter { it.isFile && it.extension == "md" && !it.nameWithoutExtension.endsWith(com.renveren.solme.data.Config.Search.CHUNK_SUFFIX_PREFIX) }
            .flatMap { file ->
                val fileScope = com.renveren.solme.engine.sandbox.AgentSandbox.resolveFileScope(file)
                // invariantSeparatorsPath gives forward slashes on every platform, so
                // classifySource always sees the same path form.
                val rel = file.relativeTo(wsDir).invariantSeparatorsPath
                val source = com.renveren.solme.engine.rag.MemoryParser.classifySource(rel, fileScope)
                // Chunk size, overlap and suffix format all come from Config, so changing those
                // values changes the count.
                com.renveren.solme.engine.rag.MemoryParser.chunkByMarkdownAppend(file, maxCharsPerChunk = com.renveren.solme.data.Config.Memory.CHUNK_MAX_CHARS, overlapChars = com.renveren.solme.data.Config.Memory.CHUNK_OVERLAP_CHARS, markdownPreprocessor = com.renveren.solme.engine.rag.MarkdownPreprocessor, chunkSuffixFormat = com.renveren.solme.data.Config.Search.CHUNK_SUFFIX_FORMAT, baseDir = wsDir)
                    .filter { it.text.isNotBlank() }
                    .map { EmbeddingPipeline.buildChunkInfo(it, file, wsDir, cid, com.renveren.solme.data.Config.Search.CHUNK_SUFFIX_FORMAT, source) }
            }
            // count() forces the whole sequence, reading and chunking each file once. A workspace
            // with no eligible markdown files gives 0.
            allChunks.count()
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
    // The outer padding is applied outside the scroll, so it stays fixed. The inner 16.dp padding
    // sits inside the scroll and moves with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SettingsSection(title = stringResource(R.string.memory_search_method)) {
            // `this` hands on the receiver scope of the SettingsSection content lambda.
            memorySearchSectionColumnContent(
                context, conversationId, stateA, stateB, onAction, stateC, stateD, stateE, stateF, stateG,
                stateH, stateI, stateJ, stateK, stateL, stateM, stateN, stateO, stateP, this
            )
                }
            }
        }
