package org.jalvator.app.city

import android.content.Context
import org.jalvator.app.net.RelayMessage

class ReadState(context: Context) {
    private val prefs = context.getSharedPreferences("conversation_read", Context.MODE_PRIVATE)

    fun unreadCount(sender: String, messages: List<RelayMessage>): Int = synchronized(lock) {
        val read = prefs.getStringSet(key(sender), emptySet()).orEmpty()
        unreadCountById(read, messages.filter { it.sender == sender }.map { it.messageId })
    }

    fun markRead(sender: String, messages: List<RelayMessage>): Boolean = synchronized(lock) {
        val read = prefs.getStringSet(key(sender), emptySet()).orEmpty().toSet() + messages.filter { it.sender == sender }.map { it.messageId }
        prefs.edit().putStringSet(key(sender), read).remove("read_$sender").commit()
    }

    fun clear(): Boolean = synchronized(lock) { prefs.edit().clear().commit() }
    private fun key(sender: String): String = "read_ids_$sender"

    private companion object {
        /** Counts the ids in [ids] that are not in [read]. */
        fun unreadCountById(read: Set<String>, ids: List<String>): Int = ids.count { it !in read }

        // Shared by all instances so concurrent read-modify-write cycles on the prefs don't interleave.
        val lock = Any()
    }
}
