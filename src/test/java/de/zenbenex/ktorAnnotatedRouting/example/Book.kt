/*
 * Serializable book record, carried as JSON by the example routes.
 */
package de.zenbenex.ktorAnnotatedRouting.example

import kotlinx.serialization.Serializable

@Serializable
data class Book(val id: Int, val title: String)
