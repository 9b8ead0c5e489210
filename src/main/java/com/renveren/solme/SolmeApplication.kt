/*
 * Sets up process-wide services when the app process starts, and supplies the global WorkManager
 * and Coil image-loader settings. onCreate installs the crash handler, starts the schedulers and
 * trackers on the main thread, and links AppUsageTracker to the app's foreground and background
 * state. It then starts a background thread that loads the "solme_data" preferences, parses the
 * conversations, and logs how long each step took. After that it runs the template and memory
 * migrations, which sit outside the try/catch and so still run if the warm-up throws.
 */
package com.renveren.solme

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.data.circle.CircleScheduler
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.MemoryMigrationHelper
import com.renveren.solme.data.local.memory.MemoryScheduler
import com.renveren.solme.data.proactive.ProactiveScheduler
import com.renveren.solme.data.usage.AppUsageTracker
import com.renveren.solme.data.prompt.DefaultTemplates
import com.renveren.solme.ui.chat.AnimatedMessageTracker
import com.renveren.solme.util.FileLogger
import com.renveren.solme.util.SolmeLog
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * 应用启动时在后台线程预热 SharedPreferences 和对话数据。
 *
 * 同时作为 [ImageLoaderFactory] 提供全局 ImageLoader：
 * 注册动图解码器并禁用 crossfade。
 */
class SolmeApplication : Application(), ImageLoaderFactory, Configuration.Provider {

    /** WorkManager starts on demand with this configuration (MemoryScheduler enqueues at start). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        // 首要任务：全局安装崩溃捕获器。
        FileLogger.installCrashHandler(this)
        MemoryScheduler.start(this)
        ToolCallHistoryStore.init(this)
        AnimatedMessageTracker.init(this)
        AppUsageTracker.init(this)
        // ProcessLifecycleOwner reports start and stop for the app as a whole, not for each
        // activity, so switching between activities does not end a foreground span.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = AppUsageTracker.onAppForeground()
            override fun onStop(owner: LifecycleOwner) = AppUsageTracker.onAppBackground()
        })
        CircleScheduler.start(this)
        // ProactiveScheduler is started here only if at least one enabled proactive config exists;
        // with an empty list it is not started.
        if (DataStore.getEnabledProactiveConfigs(this).isNotEmpty()) ProactiveScheduler.start(this)

        // A plain thread keeps the disk reads and parsing off the main thread, and onCreate
        // returns without waiting for it.
        Thread {
            try {
                val start = System.currentTimeMillis()
                // 预热 SharedPreferences — 触发 XML 文件解析
                val prefs = getSharedPreferences("solme_data", Context.MODE_PRIVATE)
                // Reading a key forces the preference file to load, so spLoadTime covers the disk
                // read and the XML parse.
                val conversations = prefs.getString("conversations", null)
                val spLoadedAt = System.currentTimeMillis()
                val spLoadTime = spLoadedAt - start

                // 预热对话数据解析
                val allConvs = DataStore.getAllConversations(this)
                // parseTime is measured from spLoadedAt, so it covers only the conversation
                // parsing, not the preference load.
                val parseTime = System.currentTimeMillis() - spLoadedAt

                // 同时记录 SP 文件大小
                val spFile = File(File(filesDir.parentFile, "shared_prefs"), "solme_data.xml")
                // The size is in whole KB by integer division, so 2047 bytes gives 1; a missing
                // file reports 0.
                val spFileSizeKb = if (spFile.exists()) spFile.length() / 1024 else 0L

                SolmeLog.d(
                    "SolmeApplication",
                    "预热完成: SP文件=${spFileSizeKb}KB, SP加载=${spLoadTime}ms, 对话解析=${parseTime}ms"
                )
            } catch (e: Exception) {
                SolmeLog.e("SolmeApplication", "预热失败: ${e.message}")
            }
            // 按需执行模板强制迁移
            DefaultTemplates.runForceMigrationIfNeeded(this@SolmeApplication)
            // runBlocking holds this background thread until the suspend memory migration
            // finishes, which is after the template migration.
            runBlocking { MemoryMigrationHelper.migrateIfNeeded(this@SolmeApplication) }
        }.start()
    }

    /**
     * 注册：
     * - 动图解码器：API 28+ 用 ImageDecoderDecoder，API <28 用 GifDecoder。
     * - 禁用 crossfade。
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .components {
                if (Build.VERSION.SDK_INT >= 28) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .crossfade(false)
            .build()
    }
}
