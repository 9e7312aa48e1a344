/*
 * A route's relative segment and verb; defaults are an empty segment and Get.
 */
package de.zenbenex.ktorAnnotatedRouting.annotations

annotation class Path(val path: String = "", val method: HttpMethod = HttpMethod.Get)
