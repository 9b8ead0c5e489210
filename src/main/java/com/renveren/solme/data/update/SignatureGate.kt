/*
 * Compares the SHA-256 of the app's first signing certificate with a built-in lowercase hex value
 * to decide whether the running APK counts as an official build. isOfficialBuild relies on
 * currentSignatureSha256, which picks the signer API by SDK level and turns any lookup or digest
 * failure into null; the gate then treats that null as a mismatch.
 */
package com.renveren.solme.data.update

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * 官方签名门卫：本 APK 签名证书的 SHA-256 与内置的官方 hash 一致才视为官方构建。
 *
 * 内置 hash 为空串或全空白 = 开关关闭，isOfficialBuild 永远返回 true。
 */
object SignatureGate {
    /** 本 APK 的签名是否与内置的"官方 hash"一致；读不到签名时视为不一致。 */
    fun isOfficialBuild(context: Context): Boolean {
        val expected = "f38a72180fc1df70ca25b16b84145aa250bec07742621abfc405d9b77e6b095e".trim().lowercase()
        if (expected.isBlank()) return true // 常量未设置，开关关闭
        val actual = currentSignatureSha256(context) ?: return false
        return actual == expected
    }

    /** 首个签名证书的 SHA-256（小写 hex，无分隔符）；出错或无签名时为 null。 */
    fun currentSignatureSha256(context: Context): String? = try {
        val pm = context.packageManager
        // On API 28 and above the signers come from signingInfo; older releases fall back to the
        // deprecated signatures array.
        val signers: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        val sig = signers?.firstOrNull() ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
        // Each byte becomes two lowercase hex digits, giving 64 characters that compare directly
        // with the trimmed, lowercased constant.
        digest.joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        null
    }
}
