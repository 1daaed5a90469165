package org.jalvator.app.city

import org.json.JSONException

/**
 * Źródło danych dla ekranu Discover.
 *
 * Kontrakt jest synchroniczny; implementacja testowa może zwracać
 * listę z pamięci.
 */
interface DiscoverSource {
    /**
     * Udziela zgody wobec wskazanego celu.
     */
    @Throws(JSONException::class)
    fun consent(baseUrl: String, mnemonic: String, target: String): Boolean

    /** Zwraca karty kandydatów dla tej komórki. */
    fun discover(baseUrl: String, mnemonic: String, cell: String, maxDistanceKm: Int?): List<DiscoverCard>

    /**
     * Blokuj peera po identyfikatorze.
     */
    @Throws(JSONException::class)
    fun block(baseUrl: String, mnemonic: String, target: String)

    /**
     * Wycofaj zgodę. Domyślnie nic nie robi.
     */
    fun withdraw(baseUrl: String, mnemonic: String) {}
}
