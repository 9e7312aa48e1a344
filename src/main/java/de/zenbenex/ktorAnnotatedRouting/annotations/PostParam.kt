/*
 * Binds a method parameter to the named field of a submitted form.
 */
package de.zenbenex.ktorAnnotatedRouting.annotations

annotation class PostParam(val name: String)
