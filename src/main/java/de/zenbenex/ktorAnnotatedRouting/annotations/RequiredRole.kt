/*
 * Lists roles whose permissions, mapped through permissionForRole, a route demands.
 */
package de.zenbenex.ktorAnnotatedRouting.annotations

annotation class RequiredRole(vararg val roles: String)
