/*
 * Binds a method parameter to the named segment of the route template.
 */
package de.zenbenex.ktorAnnotatedRouting.annotations

annotation class PathParam(val name: String)
