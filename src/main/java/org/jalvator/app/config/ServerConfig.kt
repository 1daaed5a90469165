package org.jalvator.app.config

import android.content.Context
import org.jalvator.app.BuildConfig
import java.net.URI
import java.util.Locale

object ServerConfig {
    private const val PREFS_NAME = "server_config"
    private const val KEY_URL = "server_url"
    const val DEFAULT_URL = "https://dating.example.org"
    fun read(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_URL, DEFAULT_URL) ?: DEFAULT_URL
    fun write(context: Context, url: String) {
        require(isAllowed(url)) { "Server address must be HTTPS (HTTP is allowed for local debug servers only)" }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_URL, url.trim().trimEnd('/')).apply()
    }
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_URL).apply()
    }
    // Only plain https URLs are accepted; http is limited to loopback/private hosts in debug builds.
    fun isAllowed(url: String): Boolean {
        val uri = try { URI(url.trim()) } catch (_: Exception) { return false }
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme != "https" && scheme != "http") return false
        if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return false
        val host = normalizeHost(uri.host) ?: return false
        if (host.isEmpty()) return false
        return scheme == "https" || (scheme == "http" && BuildConfig.DEBUG && (isLoopbackHost(host) || isPrivateIpv4Host(host)))
    }
    private fun normalizeHost(raw: String?): String? =
        raw?.trim()?.lowercase(Locale.ROOT)?.removePrefix("[")?.removeSuffix("]")
    private fun isLoopbackHost(host: String): Boolean =
        host == "localhost" || host == "" || host == "::1"
    private fun isPrivateIpv4Host(host: String): Boolean {
        val parts = host.split(".")
        if (parts.size != 4) return false
        val octets = parts.map { it.toIntOrNull()?.takeIf { n -> n in 0..255 } ?: return false }
        val a = octets[0]; val b = octets[1]
        return a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168) || a == 127
    }
}
