/*
 * Binds a method parameter to the named query-string parameter of the request.
 */
package de.zenbenex.ktorAnnotatedRouting.annotations

annotation class QueryParam(val name: String)
