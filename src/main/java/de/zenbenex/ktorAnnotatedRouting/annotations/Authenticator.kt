/*
 * Names an installed authentication provider for a route, optionally admitting anonymous callers.
 */
package de.zenbenex.ktorAnnotatedRouting.annotations

annotation class Authenticator(val name: String, val optional: Boolean = false)
