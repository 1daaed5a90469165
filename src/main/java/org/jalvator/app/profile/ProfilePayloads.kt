/*
 * Turns a Profile into UTF-8 encoded JSON byte arrays for two payload kinds. preMatch writes
 * version 1, name, text, moods, genders, optional age and the first MAX_PHOTOS photo references,
 * each converted by photosJson into hex strings through CryptoTools.hex. match writes only version
 * 1 and an empty photo list. Neither method keeps state, so they can be called in any order.
 */
package org.jalvator.app.profile

import org.jalvator.app.business.CryptoTools
import org.json.JSONArray
import org.json.JSONObject

/**
 * Erzeugt die Nutzlasten des Profils als UTF-8-kodiertes JSON. Die
 * pre_match-Nutzlast enthält die Fotos als Blob-Referenzen samt
 * Schlüssel und Nonce (hexkodiert).
 */
object ProfilePayloads {

    /** Baut die pre_match-Nutzlast aus Inhalt und Fotoreferenzen. */
    fun preMatch(profile: Profile): ByteArray {
        val json = JSONObject()
            .put("version", 1)
            .put("displayName", profile.displayName)
            .put("text", profile.text)
            .put("matchingMoods", MatchingMood.toWireArray(profile.matchingMoods))
            .put("genders", Gender.toWireArray(profile.genders))
            .put("photos", photosJson(profile.photos.take(ProfileRules.MAX_PHOTOS)))
            .apply { profile.age?.let { put("age", it) } }
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    /** Baut die match-Nutzlast; sie enthält derzeit eine leere Fotoliste. */
    fun match(profile: Profile): ByteArray {
        val json = JSONObject()
            .put("version", 1)
            .put("photos", JSONArray())
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    private fun photosJson(photos: List<PhotoRef>): JSONArray {
        val array = JSONArray()
        for (photo in photos) {
            // Each photo becomes one object with blob, key and nonce as hex strings, kept in input
            // order.
            array.put(
                JSONObject()
                    .put("blob", CryptoTools.hex(photo.blobId))
                    .put("key", CryptoTools.hex(photo.key))
                    .put("nonce", CryptoTools.hex(photo.nonce)),
            )
        }
        return array
    }

}
