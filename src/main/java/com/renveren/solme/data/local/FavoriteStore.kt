/*
 * Stores favorites as one JSON list in a private SharedPreferences file. Every add or remove reads
 * the whole list, changes it in memory and writes it back in full with apply.
 */
package com.renveren.solme.data.local

import android.content.Context
import android.content.SharedPreferences
import com.renveren.solme.data.model.Favorite
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 收藏存储。
 *
 * 存储 key: "favorites" -> JSON list of Favorite
 */
object FavoriteStore {

    private const val PREFS_NAME = "solme_favorites"
    private const val KEY_FAVORITES = "favorites"
    private val gson = Gson()

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getAll(context: Context): List<Favorite> {
        val json = getPrefs(context).getString(KEY_FAVORITES, null)
        if (json == null) return emptyList()
        return try {
            // The TypeToken keeps the element type, so Gson builds Favorite objects instead of
            // untyped maps.
            gson.fromJson<List<Favorite>>(json, object : TypeToken<List<Favorite>>() {}.type)
                ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun add(context: Context, favorite: Favorite) {
        val list = getAll(context).toMutableList()
        // There is no duplicate check, so adding the same favorite twice stores two entries.
        list.add(0, favorite) // newest first
        save(context, list)
    }

    fun remove(context: Context, favoriteId: String) {
        // Drops every entry with that id; an unknown id rewrites the list unchanged.
        val list = getAll(context).filter { it.id != favoriteId }
        save(context, list)
    }

    fun isFavorited(context: Context, content: String, conversationId: String): Boolean {
        // Matches on content and conversation rather than id, so it is true if any stored entry
        // matches.
        return getAll(context).any { it.content == content && it.conversationId == conversationId }
    }

    private fun save(context: Context, favorites: List<Favorite>) {
        getPrefs(context).edit().putString(KEY_FAVORITES, gson.toJson(favorites)).apply()
    }
}
