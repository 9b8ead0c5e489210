package com.renveren.solme.data.remote

import com.renveren.solme.agent.AgentResult
import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield
import retrofit2.HttpException

private const val TAG = "BaseLLMClient"

/**
 * Tool-calling loop: sends the conversation, executes requested tools, detects repeated
 * tool calls, compacts tool results and accumulates token usage across rounds.
 */
internal suspend fun BaseLLMClient.chatWithToolsLoop(
    initialMessages: List<UnifiedMessage>,
    tools: List<UnifiedTool>,
    maxRounds: Int,
    conversationId: String,
    thinkingEnabled: Boolean,
    config: ApiConfig,
    onToolCall: ((ToolCallInfo) -> Unit)?,
    toolExecutor: suspend (name: String, arguments: String) -> String
): AgentResult {
    // Combine all system messages into a single system prompt
    val systemPrompt = initialMessages.filter { it.role == "system" }
        .joinToString("\n\n") { it.content }
        .takeIf { it.isNotBlank() }

    // Working conversation (excluding system messages, which are passed separately)
    val conversation = initialMessages.filter { it.role != "system" }.toMutableList()

    // Totals that stay zero are reported as null by buildResult.
    var totalTokens = 0
    var totalInputTokens = 0
    var totalOutputTokens = 0
    var totalThinkingTokens = 0
    var totalCachedTokens = 0
    var finalThinking: String? = null
    val toolCallCounts = mutableMapOf<String, Int>()
    var toolLoopWarned = false

    var lastWinInput: Int? = null
    var lastWinCached: Int? = null
    var lastContent = ""
    var round = 1

    // Helper: build AgentResult with accumulated totals + last window
    fun buildResult(content: String, thinking: String?, winInput: Int?, winCached: Int?) =
        AgentResult(
            content = content, thinking = thinking,
            tokenCount = totalTokens.takeIf { it > 0 },
            inputTokens = totalInputTokens.takeIf { it > 0 },
            outputTokens = totalOutputTokens.takeIf { it > 0 },
            thinkingTokens = totalThinkingTokens.takeIf { it > 0 },
            cachedTokens = totalCachedTokens.takeIf { it > 0 },
            lastInputTokens = winInput,
            lastCachedTokens = winCached
        )

    // Helper: merge accumulated totals with sendNoToolsRequest result.
    // lastInputTokens: use returned value if non-null; if null (API returned no usage),
    // fall back to the accumulated lastWinInput from tool-call rounds.
    fun mergeWithTotals(result: AgentResult): AgentResult = AgentResult(
        content = result.content,
        thinking = result.thinking ?: finalThinking,
        tokenCount = totalTokens + (result.tokenCount ?: 0),
        inputTokens = totalInputTokens + (result.inputTokens ?: 0),
        outputTokens = totalOutputTokens + (result.outputTokens ?: 0),
        thinkingTokens = totalThinkingTokens + (result.thinkingTokens ?: 0),
        cachedTokens = totalCachedTokens + (result.cachedTokens ?: 0),
        lastInputTokens = result.inputTokens ?: lastWinInput,
        lastCachedTokens = result.cachedTokens ?: lastWinCached
    )

    // Only reserve final round for tool-less reply if tools were actually provided
    val hasTools = tools.isNotEmpty()
    // With tools, the last round is sent without them so the model has to answer in text; without
    // tools only a single round runs.
    val effectiveMax = if (hasTools) maxRounds else 1
    while (round <= effectiveMax) {
        SolmeLog.d(TAG, "[$conversationId] round=$round messages=${conversation.size}")
        // Request failures are returned as reply text with the usage gathered so far, not
        // rethrown.
        val roundResult = try {
            // Pass tools only if tools were provided and we're not in the final reply round
            val roundTools = if (hasTools && round < effectiveMax) tools else null
            sendRequest(
                messages = conversation.toList(),
                system = systemPrompt,
                tools = roundTools,
                toolChoiceAuto = true,
                thinkingEnabled = thinkingEnabled,
                maxTokens = config.maxTokens,
                apiConfig = config,
                conversationId = conversationId
            )
        } catch (e: HttpException) {
            // Reading the body can itself fail; falling back to null still reports the HTTP code.
            val errorBody = try {
                e.response()?.errorBody()?.string()
            } catch (_: Exception) {
                null
            }
            SolmeLog.e(TAG, "[$conversationId] request failed round=$round: $errorBody", e)
            // Trim drops the trailing space when neither a body nor a message exists.
            return buildResult("请求失败：HTTP ${e.code()} ${errorBody ?: e.message() ?: ""}".trim(), finalThinking, lastWinInput, lastWinCached)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SolmeLog.e(TAG, "[$conversationId] request failed round=$round", e)
            return buildResult("请求失败：${e.message ?: "未知错误"}", finalThinking, lastWinInput, lastWinCached)
        }

        // Accumulate tokens across all rounds; track last round for context estimation
        roundResult.totalTokens?.let { totalTokens += it }
        roundResult.inputTokens?.let { totalInputTokens += it }
        roundResult.outputTokens?.let { totalOutputTokens += it }
        roundResult.thinkingTokens?.let { totalThinkingTokens += it }
        roundResult.cachedTokens?.let { totalCachedTokens += it }
        // Keeps the most recent non-null thinking, so a round without thinking does not erase an
        // earlier one.
        roundResult.thinking?.let { finalThinking = it }
        // Accumulate last content: carries over from tool-call rounds (where content is empty)
        val currentContent = if (roundResult.content.isNotEmpty()) roundResult.content else lastContent
        // Window tokens come from the latest round that reported usage
        roundResult.inputTokens?.let { lastWinInput = it }
        roundResult.cachedTokens?.let { lastWinCached = it }

        val toolCalls = roundResult.toolCalls
        if (!toolCalls.isNullOrEmpty()) {
            // Store the assistant's tool call message
            conversation.add(
                UnifiedMessage(
                    role = "assistant",
                    content = roundResult.content,
                    thinking = roundResult.thinking,
                    toolCalls = toolCalls
                )
            )

            // Execute each tool and add results
            var loopWarningTool: String? = null
            for (tc in toolCalls) {
                // Identical name and arguments share a fingerprint across all rounds, so repeats
                // are counted over the whole loop, not per round.
                val fingerprint = "${tc.name}:${md5(tc.arguments)}"
                val count = (toolCallCounts[fingerprint] ?: 0) + 1
                toolCallCounts[fingerprint] = count

                // Checked before execution, so the fifth identical call is never run; the
                // conversation is handed to a tool-less request instead.
                if (count >= 5) {
                    SolmeLog.w(TAG, "[$conversationId] loop stop: ${tc.name} x$count")
                    toolCalls.dropWhile { it !== tc }.forEach {
                        conversation.add(UnifiedMessage(role = "tool", content = "Error: skipped", toolCallId = it.id))
                    }
                    // Loop detected: merge accumulated totals with fallback result
                    val fallback = sendNoToolsRequest(
                        conversation.toList(), thinkingEnabled,
                        config.maxTokens, config, conversationId
                    )
                    return mergeWithTotals(fallback)
                }

                // The hint is added only once per loop, even if a different tool later reaches
                // three repeats.
                if (count >= 3 && !toolLoopWarned) {
                    SolmeLog.w(TAG, "[$conversationId] loop warning: ${tc.name} x$count")
                    loopWarningTool = tc.name
                    toolLoopWarned = true
                }

                onToolCall?.invoke(ToolCallInfo(tc.name, tc.arguments, null, ToolCallStatus.RUNNING))
                // Lets other coroutines, such as the RUNNING listener's consumer, run before the
                // tool starts, and checks for cancellation.
                yield()
                val startTs = System.currentTimeMillis()
                val result = try {
                    // A throwing tool becomes an error string the model can read, and the loop
                    // carries on with the next call.
                    toolExecutor(tc.name, tc.arguments)
                } catch (e: Exception) {
                    SolmeLog.e(TAG, "[$conversationId] tool ${tc.name} failed", e)
                    "Error: ${e.message ?: e.toString()}"
                }
                val elapsed = System.currentTimeMillis() - startTs
                // Only when a listener exists, each tool shows as running for at least 500 ms; a
                // 120 ms call waits another 380 ms.
                if (onToolCall != null && elapsed < 500) {
                    delay(500 - elapsed)
                }
                // The "Error:" prefix matches the catch branch below, so an executor returning
                // such text is also reported as FAILED.
                val isSuccess = !result.startsWith("Error:")
                onToolCall?.invoke(
                    ToolCallInfo(tc.name, tc.arguments, result, if (isSuccess) ToolCallStatus.SUCCESS else ToolCallStatus.FAILED)
                )

                conversation.add(
                    UnifiedMessage(
                        role = "tool",
                        content = result,
                        toolCallId = tc.id
                    )
                )

                SolmeLog.d(TAG, "[$conversationId] tool=${tc.name} success=$isSuccess resultLen=${result.length}")
            }

            loopWarningTool?.let { name ->
                conversation.add(
                    UnifiedMessage(
                        role = "system",
                        content = "你已经多次用相同参数调用了 $name，结果没有变化。请基于已有信息直接回复用户，不要再重复调用。"
                    )
                )
            }

            // Compact tool results to stay within context window
            val compacted = compactToolResultsIfOverLimit(conversation, config.contextWindow)
            // The list is refilled in place rather than reassigned, and only when compaction
            // changed its contents.
            if (compacted != conversation) {
                conversation.clear()
                conversation.addAll(compacted)
            }

            lastContent = currentContent
            round++
        } else {
            // No tool calls: this is a content reply
            if (roundResult.content.isBlank() && round < effectiveMax) {
                SolmeLog.w(TAG, "[$conversationId] round=$round empty reply, retry with hint")
                // Empty reply: nudge the model to answer and retry in the next round
                conversation.add(
                    UnifiedMessage(
                        role = "system",
                        content = "请根据之前的对话和工具调用结果，向用户回复。"
                    )
                )
                lastContent = currentContent
                round++
                continue
            }
            return buildResult(
                currentContent.ifBlank { "（AI 暂时没有回复，请重试）" },
                finalThinking,
                lastWinInput, lastWinCached
            )
        }
    }

    // maxRounds exhausted — make a final request without tools to get a reply
    SolmeLog.w(TAG, "[$conversationId] reached maxRounds=$effectiveMax, sending final no-tools request")
    // Reached only when the last round still returned tool calls; every other path returns from
    // inside the loop.
    val result = sendNoToolsRequest(conversation.toList(), thinkingEnabled, config.maxTokens, config, conversationId)
    return mergeWithTotals(result)
}
