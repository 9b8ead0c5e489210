package com.renveren.solme.util

import android.content.Context

import android.util.Base64
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * FileLogger — file-based logging system.
 *
 * Solme 文件日志系统 —— 以明文记录运行数据（正常流程、调试、网络请求/响应、致命崩溃），
 * 日志里包含完整对话内容、人设、系统提示词；API 密钥只记录遮蔽后的形式。
 *
 * Log file location 日志存放目录:
 *   <app-specific external storage>/Solme/logs/   (不可用时退回应用内部存储)
 *     solme_log_<yyyy-MM-dd>[_N].txt        (当天主日志，单文件超 5MB 轮转 _N)
 *     solme_log_<yyyy-MM-dd>.txt.gz         (早于今天的日志，gzip 压缩)
 *     solme_error_<yyyy-MM-dd>.txt          (W/E/F 级日志镜像)
 *     solme_crash_<yyyyMMdd_HHmmss>.txt     (崩溃报告，每次崩溃一个 .txt)
 *     README.md                             (目录说明与隐私警示，初始化时生成)
 *
 * Capacity limits 容量限制:
 *   - Total main log size / 主日志总大小: 500 MB max, oldest deleted first
 *   - Single file / 单文件:      5 MB max, rolled with _N suffix
 *   - Retention / 主日志保留期:  60 days
 *   - Error logs / 错误日志:     30 days
 *   - Crash reports / 崩溃报告:  most recent 10 kept
 *
 * Architecture 架构:
 *   1. FileLogger.init(context) — 幂等初始化；installCrashHandler(context) 另外安装
 *      UncaughtExceptionHandler（写完崩溃报告后再交给原处理器）。
 *   2. FileLogger.write(level, tag, msg) — 写入一行日志。
 *   3. FileLogger.logApi*() — thin structured helpers for the network layer 网络层专用。
 */
object FileLogger {

    // ════════════════════════════════════════
    // 配置常量
    // ════════════════════════════════════════

    /** 单文件最大 5MB — 单文件写满后自动轮转 _N */
    private const val MAX_SINGLE_FILE_SIZE = 5L * 1024 * 1024
    /** 主日志总大小上限 500MB */
    private const val MAX_TOTAL_SIZE = 500L * 1024 * 1024
    /** 日志保留天数 */
    private const val MAX_LOG_DAYS = 60L
    /** error 级别日志保留天数 */
    private const val ERROR_LOG_MAX_DAYS = 30L
    /** crash 报告最多保留条数（按文件名时间戳淘汰旧的） */
    private const val MAX_CRASH_FILES = 10
    /**
     * This path is relative to the external files dir, or to the internal files dir as a fallback.
     */
    private const val LOG_ROOT = "Solme/logs"

    /** API 日志单条最大长度 4KB — 超出截断标注 */
    private const val API_LOG_MAX_LENGTH = 4096

    // ════════════════════════════════════════
    // State 状态
    // ════════════════════════════════════════

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    private var logDir: File? = null
    private var initialized = false
    /** 上次执行清理的日期（yyyy-MM-dd），用于 write() 每日首次调用时触发清理 */
    @Volatile private var lastCleanupCheckDate: String? = null

    /**
     * This guards init, every append, and all cleanup and compression.
     */
    private val lock = Any()

    // ════════════════════════════════════════
    // Initialization 初始化
    // ════════════════════════════════════════

    /**
     * Initialize the file logger once. 初始化文件日志系统（幂等）。
     *
     * 创建日志目录，写入 README.md（若不存在），并执行一次旧日志清理；
     * 后续调用不做任何事。
     */
    fun init(context: Context) {
        synchronized(lock) {
            // Repeat calls return here. installCrashHandler calls init itself, so callers need not
            // call init first.
            if (initialized) return
            // getExternalFilesDir returns null when external storage is unavailable, and the
            // internal files directory is used instead.
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            val dir = File(base, LOG_ROOT)
            dir.mkdirs()
            logDir = dir
            // These are set before ensureReadme and cleanup run, because the cleanup reads logDir.
            initialized = true
            ensureReadme(dir)
            cleanOldLogsInternal()
        }
    }

    /**
     * Install an `UncaughtExceptionHandler` that writes a full crash report to
     * the file system before delegating to the previously installed default handler.
     *
     * 安装全局致命崩溃处理器。捕获所有线程的未捕获异常，
     * 写入 `solme_crash_*.txt`（堆栈、线程、内存状态），
     * 然后把异常交给原默认处理器；没有原处理器时以状态码 2 退出进程。
     */
    fun installCrashHandler(context: Context) {
        init(context)
        // The old default handler is captured before being replaced, so the crash still reaches it
        // after the report is written.
        val prevHandler: Thread.UncaughtExceptionHandler? =
            Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // 先尽量把崩溃报告写完，再交给原处理器
            try {
                writeCrashFile(thread, throwable)
            } catch (_: Throwable) {
                // 写崩溃日志自身再抛也要继续把异常交给原处理器，别让处理器本身吞掉崩溃
            }
            // Exit code 2 is used only when no previous default handler existed.
            if (prevHandler != null) prevHandler.uncaughtException(thread, throwable)
            else Runtime.getRuntime().exit(2)
        }
    }

    /**
     * 把致命崩溃写成一个独立的 `.txt` 报告（非 .gz，直接可读）。
     * 内容含：时间、线程信息、完整堆栈、最多 30 个线程的堆栈（每个前 12 帧）、JVM 内存状态。
     * 命名含精确到秒的时间戳，每次崩溃一个文件。
     */
    private fun writeCrashFile(thread: Thread, throwable: Throwable) {
        val dir = logDir ?: return
        val now = Date()
        // The stamp has one-second resolution, so each second maps to one file name.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(now)
        val crashFile = File(dir, "solme_crash_$stamp.txt")
        PrintWriter(crashFile, "UTF-8").use { pw ->
            pw.println("=== Solme Crash Report ===")
            pw.println("Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(now)}")
            pw.println("Thread: ${thread.name} (id=${thread.id})")
            val rt = Runtime.getRuntime()
            // 1048576 = 1024 * 1024, so integer division turns bytes into whole MB. For example,
            // 52,428,800 bytes becomes 50MB.
            pw.println(
                "Memory: used=${(rt.totalMemory() - rt.freeMemory()) / 1048576}MB" +
                ", heap=${rt.totalMemory() / 1048576}MB" +
                ", maxHeap=${rt.maxMemory() / 1048576}MB"
            )
            pw.println()
            pw.println("=== Stacktrace ===")
            throwable.printStackTrace(pw)
            pw.println()
            pw.println("=== All Threads ===")
            // Threads are sorted by name and capped at 30 threads of 12 frames each, which keeps
            // the report bounded.
            for ((t, stack) in Thread.getAllStackTraces().entries.sortedBy { it.key.name }.take(30)) {
                pw.println("-- ${t.name} (${t.state}) --")
                for (frame in stack.take(12)) {
                    pw.println("    at $frame")
                }
            }
        }
        // 最近 N 个保留：崩溃多时淘汰最旧
        cleanOldCrashFiles()
        // 也镜像一行到主日志
        write("E", "CRASH", "uncaught exception on thread=${thread.name}: " +
            "${throwable.javaClass.name}: ${throwable.message} \u2014 full report in ${crashFile.name}")
    }

    /** 只保留最近 MAX_CRASH_FILES 份崩溃报告，按文件名时间戳淘汰旧的。 */
    private fun cleanOldCrashFiles() {
        val dir = logDir ?: return
        val crashes = dir.listFiles { f -> f.name.startsWith("solme_crash_") } ?: return
        // Lexicographic order of yyyyMMdd_HHmmss equals time order, so the head of the list is the
        // oldest.
        val sorted = crashes.sortedBy { it.name } // yyyyMMdd_HHmmss 字典序 == 时间序
        if (sorted.size > MAX_CRASH_FILES) {
            // For example, 13 reports delete the 3 oldest and keep 10.
            val toDelete = sorted.take(sorted.size - MAX_CRASH_FILES)
            for (f in toDelete) f.delete()
        }
    }

    // ════════════════════════════════════════
    // Core write API 核心写入
    // ════════════════════════════════════════

    /**
     * Write a log line to the main log file.
     * 写入主日志文件。
     *
     * Format 格式:
     *   yyyy-MM-dd HH:mm:ss.SSS E/TAG  message
     *   (+ stack trace on the following lines if [tr] != null)
     *
     * 单文件超 5MB → 轮转 _N；当天首次写入时把早于今天的 .txt 日志 gzip 压缩并删除原文件，
     * 并触发容量/过期清理。
     *
     * 全量明文，不做脱敏。
     *
     * @param level  severity, e.g. E/W/I/D/V/F
     * @param tag    log tag
     * @param message the full message
     * @param tr      Throwable to dump on the next line(s)
     */
    fun write(level: String, tag: String, message: String, tr: Throwable? = null) {
        // Lines written before init are dropped without notice.
        if (!initialized) return
        val dir = logDir ?: return

        val now = Date()
        val timestamp = synchronized(lock) { timeFormat.format(now) }

        val sb = StringBuilder()
        sb.append(timestamp).append(' ')
            .append(level).append('/').append(tag).append("  ").append(message)
        if (tr != null) {
            sb.append('\n').append(Log.getStackTraceString(tr))
        }
        sb.append('\n')

        val line = sb.toString()

        // The lock makes file choice, append, error mirroring and cleanup one step. Concurrent
        // writers therefore never compress or delete a file while another thread is choosing it.
        synchronized(lock) {
            val today = dateFormat.format(Date())
            val targetFile = resolveRolledFile(dir, today)
            try {
                FileWriter(targetFile, true).use { it.append(line) }
            } catch (_: Exception) {
                // Silently drop — logging failure must never propagate
            }

            // error-level 镜像：WARN/ERROR/FATAL 额外写一份到 solme_error_<日期>.txt
            if (level == "E" || level == "F" || level == "W") {
                val errFile = File(dir, "solme_error_$today.txt")
                try {
                    FileWriter(errFile, true).use { it.append(line) }
                } catch (_: Exception) {
                    // 同样吞掉，不影响主流程
                }
            }

            // 每日首次写入（或进程启动后首条）→ 执行一轮清理 + 压缩旧日志
            if (lastCleanupCheckDate != today) {
                lastCleanupCheckDate = today
                compressYesterdaysLog(dir, today)
                cleanOldLogsInternal()
                cleanOldErrorLogs()
            }
        }
    }

    /**
     * 解析当天要写入的日志文件（支持 _N 轮转）：
     * - 若当天 `solme_log_<日期>.txt` 不存在 → 用它
     * - 若存在且 < 5MB → 用它
     * - 否则遍历 `_1`、`_2` … 找第一个不存在或 < 5MB 的编号
     */
    private fun resolveRolledFile(dir: File, today: String): File {
        val base = File(dir, "solme_log_$today.txt")
        // The size check happens before appending, so a file under 5 MB still takes the whole next
        // line. A file can therefore exceed 5 MB by up to one entry. A full base file sends writes
        // to _1, then _2, and so on.
        if (!base.exists() || base.length() < MAX_SINGLE_FILE_SIZE) return base
        var n = 1
        // This always ends, because the directory holds finitely many _N files and the first
        // missing number is returned.
        while (true) {
            val rolled = File(dir, "solme_log_${today}_$n.txt")
            if (!rolled.exists() || rolled.length() < MAX_SINGLE_FILE_SIZE) return rolled
            n++
        }
    }

    /**
     * 压缩所有早于今天的旧主日志 `.txt` → `.txt.gz`，并删除原 `.txt`。
     * 已有对应 `.gz` 的不重复压缩（直接删旧 `.txt`）。
     */
    private fun compressYesterdaysLog(dir: File, today: String) {
        try {
            val candidates = dir.listFiles { f ->
                f.name.startsWith("solme_log_") && f.name.endsWith(".txt") &&
                    !f.name.startsWith("solme_log_$today")
            } ?: return
            for (old in candidates) {
                val gz = File(dir, old.name + ".gz")
                // Each rolled file gets its own .gz name, for example solme_log_<date>_1.txt.gz.
                if (gz.exists()) {
                    // 已压缩过，直接删原文
                    old.delete()
                    continue
                }
                val tmp = File(dir, old.name + ".gz.tmp")
                GZIPOutputStream(BufferedOutputStream(FileOutputStream(tmp), 8192)).use { gzOut ->
                    old.inputStream().use { input ->
                        input.copyTo(gzOut)
                    }
                }
                // The source is deleted only after use has closed the gzip stream. Any exception
                // skips the rest of the loop and leaves that .txt in place.
                if (!tmp.renameTo(gz)) continue
                old.delete()
            }
        } catch (_: Exception) {
            // 压缩失败不影响主流程
        }
    }

    // ════════════════════════════════════════
    // Network-specific structured logging 网络层专用（密钥遮蔽，内容截断至 4KB）
    // ════════════════════════════════════════

    /**
     * Log an outbound API request. 记录出站 API 请求。
     *
     * 输出 URL 与请求体（超过 4KB 截断）：
     *   - 密钥只保留首尾各 4 位，中间以 "****" 遮蔽（长度 ≤ 8 时整体遮蔽）。
     */
    fun logApiRequest(url: String, body: String, apiKey: String) {
        val keyMasked = maskApiKey(apiKey)
        write(
            "I", "API_REQUEST",
            "URL: $url | Key: $keyMasked | Body: ${truncate(body, API_LOG_MAX_LENGTH)}"
        )
    }

    /**
     * 把密钥编码为 Base64（NO_WRAP）并加 "B64:" 前缀；可逆，空白密钥返回 "****"。
     */
    fun encodeApiKey(key: String): String {
        if (key.isBlank()) return "****"
        val encoded = Base64.encodeToString(key.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        return "B64:$encoded"
    }

    /**
     * Log an API response. 记录 API 响应（超过 4KB 截断）。
     */
    fun logApiResponse(url: String, response: String, statusCode: Int) {
        write(
            "I", "API_RESPONSE",
            "URL: $url | Status: $statusCode | Response: ${truncate(response, API_LOG_MAX_LENGTH)}"
        )
    }

    /**
     * Log an API failure. 记录 API 错误。
     * 全量明文输出，不做脱敏。
     */
    fun logApiError(url: String, error: String, statusCode: Int? = null) {
        // When no status is given, the Status field is left out entirely.
        val statusPart = if (statusCode != null) " | Status: $statusCode" else ""
        write("E", "API_ERROR", "URL: $url$statusPart | Error: $error")
    }

    // ════════════════════════════════════════
    // Export & lifecycle 导出与生命周期
    // ════════════════════════════════════════

    /**
     * List all log files (主日志 .txt + 旧日志 .gz + 错误镜像 + 崩溃报告), sorted by name.
     * 列出所有日志文件。
     */
    fun getLogFiles(): List<File> {
        val dir = logDir ?: return emptyList()
        val files = dir.listFiles { f ->
            f.isFile && (f.name.endsWith(".txt") || f.name.endsWith(".gz"))
        } ?: return emptyList()
        return files.sortedBy { it.name }
    }

    /**
     * Total size of all log files (bytes). 当前所有日志文件总大小（字节）。
     */
    fun getTotalLogSize(): Long {
        return getLogFiles().sumOf { it.length() }
    }

    /**
     * Export all logs as a single ZIP file to the cache directory.
     * 导出全部日志为一个 ZIP 文件。
     *
     * @return 生成的 ZIP File，无日志文件或写入失败时返回 null
     */
    fun exportLogs(context: Context): File? {
        val logFiles = getLogFiles()
        // An empty directory yields null, so no empty archive is created.
        if (logFiles.isEmpty()) return null

        val cacheDir = File(context.cacheDir, "export").apply { mkdirs() }
        // One name per day, so a second export the same day replaces the earlier archive.
        val zipFile = File(cacheDir, "solme_logs_${dateFormat.format(Date())}.zip")

        try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile), 8192)).use { zos ->
                for (file in logFiles) {
                    // Entries use bare file names, flat inside the archive.
                    zos.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { input ->
                        input.copyTo(zos)
                    }
                    zos.closeEntry()
                }
            }
        } catch (_: Exception) {
            return null
        }

        return zipFile
    }

    /**
     * Manually trigger cleanup (age + size based).
     * 手动触发清理。
     *
     * Deletes log files older than [MAX_LOG_DAYS] days and removes oldest
     * files FIFO-style when total size exceeds [MAX_TOTAL_SIZE].
     */
    fun cleanOldLogs() {
        // This uses the same lock as write, so manual cleanup never interleaves with an append or
        // with compression.
        synchronized(lock) {
            cleanOldLogsInternal()
            cleanOldErrorLogs()
            cleanOldCrashFiles() // 一并淘汰旧崩溃报告
        }
    }

    // ════════════════════════════════════════
    // Internal helpers 内部工具
    // ════════════════════════════════════════

    /**
     * 在日志目录写一份 README.md（隐私警示 + 文件结构说明）。
     * 已存在则不覆盖。
     */
    private fun ensureReadme(dir: File) {
        val readme = File(dir, "README.md")
        // An existing README is left untouched, including any edits made to it.
        if (readme.exists()) return
        try {
            readme.writeText(
                "# Solme 日志目录说明\n\n" +
                "## 隐私警示（重要）\n\n" +
                "本目录下的日志文件为**全明文记录，无脱敏**：\n" +
                "- 包含完整对话内容（聊天记录、人设、系统提示词）\n" +
                "- API 密钥仅记录首尾各 4 位（中间以 **** 遮蔽）\n" +
                "- 崩溃报告含堆栈与线程信息\n\n" +
                "**请勿随意分享本目录文件！** 如需提供日志协助排查问题，\n" +
                "请先确认对方可信，并注意轮换 API 密钥。\n\n" +
                "## 文件结构\n\n" +
                "| 文件 | 说明 |\n" +
                "|---|---|\n" +
                "| solme_log_日期[_N].txt | 当日主日志（单文件超 5MB 自动轮转） |\n" +
                "| solme_log_日期.txt.gz | 前一天的压缩日志 |\n" +
                "| solme_error_日期.txt | 错误日志（警告/错误级，保留 30 天） |\n" +
                "| solme_crash_时间戳.txt | 崩溃报告（最近 10 个） |\n\n" +
                "## 保留策略\n\n" +
                "- 主日志：总量 500MB / 60 天（从最旧开始删）\n" +
                "- 错误日志：30 天\n" +
                "- 崩溃报告：最近 10 个"
            )
        } catch (_: Exception) {
            // README 写不进去不影响日志功能
        }
    }

    /**
     * Internal cleanup: delete files older than MAX_LOG_DAYS days first,
     * then delete oldest files (FIFO) until total size ≤ MAX_TOTAL_SIZE.
     *
     * 内部清理：先删超过 60 天的，再按总大小 500MB 从最旧 FIFO 删除。
     */
    private fun cleanOldLogsInternal() {
        val dir = logDir ?: return
        val allFiles = dir.listFiles { f ->
            f.isFile && f.name.startsWith("solme_log_") &&
                (f.name.endsWith(".txt") || f.name.endsWith(".gz"))
        } ?: return
        // Names carry the date after a shared prefix, so sorting by name puts the oldest day
        // first, and pass 2 deletes oldest first.
        val sorted = allFiles.sortedBy { it.name }
        if (sorted.isEmpty()) return

        // MAX_LOG_DAYS is a Long, so this product is computed in Long arithmetic: 60 * 86,400,000
        // = 5,184,000,000 ms, which is larger than Int.MAX_VALUE.
        val cutoffMs = System.currentTimeMillis() - MAX_LOG_DAYS * 24 * 60 * 60 * 1000
        val cutoffDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(cutoffMs))

        // Pass 1: delete files older than MAX_LOG_DAYS days
        val survivors = sorted.filter { file ->
            val fileDate = extractDateFromName(file.name)
            // A yyyy-MM-dd string compares in the same order as the date it names. A name with no
            // date yields "9999-99-99", so this pass never deletes it.
            if (fileDate < cutoffDate) {
                file.delete()
                false
            } else {
                true
            }
        }

        // Pass 2: FIFO delete oldest until total size ≤ MAX_TOTAL_SIZE
        var totalSize = survivors.sumOf { it.length() }
        for (file in survivors) {
            // For example, with survivors totalling 510 MB, files are deleted from the oldest
            // until the total is at most 500 MB. The loop stops as soon as it fits.
            if (totalSize <= MAX_TOTAL_SIZE) break
            totalSize -= file.length()
            file.delete()
        }
    }

    /**
     * Remove error log files older than ERROR_LOG_MAX_DAYS days.
     */
    private fun cleanOldErrorLogs() {
        val dir = logDir ?: return
        val errorFiles = dir.listFiles { f ->
            f.isFile && f.name.startsWith("solme_error_")
        } ?: return

        // 30 * 86,400,000 = 2,592,000,000 ms, also computed in Long.
        val cutoffMs = System.currentTimeMillis() - ERROR_LOG_MAX_DAYS * 24 * 60 * 60 * 1000
        val cutoffDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(cutoffMs))

        for (file in errorFiles) {
            val date = extractDateFromName(file.name)
            if (date < cutoffDate) {
                file.delete()
            }
        }
    }

    /** 从文件名中提取 yyyy-MM-dd 日期；找不到时返回 "9999-99-99"（视为最新，不会被按日期删除）。 */
    private fun extractDateFromName(name: String): String {
        // Only the first yyyy-MM-dd match in the name is used.
        val regex = Regex("(\\d{4}-\\d{2}-\\d{2})")
        val match = regex.find(name)
        return match?.value ?: "9999-99-99"
    }

    private fun maskApiKey(key: String): String {
        // Keys of 8 chars or fewer are fully masked. A longer key keeps 4 chars at each end, for
        // example "abcdefghijkl" becomes "abcd****ijkl".
        if (key.length <= 8) return "****"
        return key.take(4) + "****" + key.takeLast(4)
    }

    private fun truncate(text: String, maxLength: Int): String {
        return if (text.length > maxLength) {
            // The length counts UTF-16 chars. For example, a 5000-char body keeps 4096 chars
            // followed by "...[truncated, total 5000 chars]".
            text.substring(0, maxLength) + "...[truncated, total ${text.length} chars]"
        } else {
            text
        }
    }
}
