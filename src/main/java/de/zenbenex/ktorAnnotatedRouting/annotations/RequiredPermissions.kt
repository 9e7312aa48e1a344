/*
 * Lists permission names a route demands from its caller's check.
 */
package de.zenbenex.ktorAnnotatedRouting.annotations

annotation class RequiredPermissions(vararg val permissions: String)
