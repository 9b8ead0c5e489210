package com.renveren.solme.agent

/**
 * 工具接口
 *
 * 实现类提供名称、描述、参数Schema和执行逻辑。
 */
interface Tool {
    /** 工具名称 */
    val name: String

    /** 工具描述 */
    val description: String

    /** 工具参数 Schema */
    val parameters: Map<String, Any>

    /**
     * 执行工具
     * @param arguments 参数字符串
     * @param context 工具执行上下文
     * @return 执行结果
     */
    suspend fun execute(arguments: String, context: ToolContext): ToolResult
}
