/*
 * Data holder for a pseudonym with integer stars and tier plus a material string.
 */
package org.jalvator.app.net

data class PublicLevel(val pseudonym: String, val stars: Int, val tier: Int, val material: String)
