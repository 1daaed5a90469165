/*
 * Pairs one chat message's text with a flag for which side wrote it.
 */
package org.jalvator.app.city

data class ChatLine(val mine: Boolean, val text: String)
