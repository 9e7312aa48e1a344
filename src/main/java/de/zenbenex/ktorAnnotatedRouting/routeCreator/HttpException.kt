package de.zenbenex.ktorAnnotatedRouting.routeCreator

import io.ktor.http.HttpStatusCode

/**
 * A [HttpStatusCode] wrapped in an [Exception] object so it can be thrown and caught.
 */
class HttpException(val statusCode: HttpStatusCode) : Exception("${statusCode.value}: ${statusCode.description}") {
    /**
     * Lets callers throw by numeric code, e.g. HttpException(404, "Not Found") gives message "404:
     * Not Found".
     */
    constructor(code: Int, description: String = "") : this(HttpStatusCode(code, description))
}
