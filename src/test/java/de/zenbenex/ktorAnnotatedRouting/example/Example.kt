/*
 * Builds an example server: JSON content negotiation, HttpException mapped to its status, basic
 * auth against a fixed password table, then the BookApiImpl routes behind a role-based permission
 * check. Callers without a principal or role count as Guest.
 */
package de.zenbenex.ktorAnnotatedRouting.example

import de.zenbenex.ktorAnnotatedRouting.routeCreator.HttpException
import de.zenbenex.ktorAnnotatedRouting.routeCreator.createRoutes
import de.zenbenex.ktorAnnotatedRouting.routeCreator.logFunction
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.auth.basic
import io.ktor.server.auth.principal
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respond
import io.ktor.server.routing.routing

val passwords = mapOf("admin" to "admin", "user" to "user")
val roles = mapOf("admin" to "Admin", "user" to "User")
val permissions = mapOf(
    "Guest" to setOf("read"),
    "User" to setOf("read", "write"),
    "Admin" to setOf("read", "write", "delete"),
)

fun Application.module() {
    install(ContentNegotiation) { json() }
    // Answers only with the exception's status code and no body; remove relies on it for its 404.
    install(StatusPages) { exception<HttpException> { call, e -> call.respond(e.statusCode) } }
    install(Authentication) {
        basic("basic") { validate { if (passwords[it.name] == it.password) UserIdPrincipal(it.name) else null } }
    }
    // createRoutes reports what it registers through this global hook.
    logFunction = ::println
    routing {
        createRoutes(BookApiImpl(), permissionForRole = { permissions[it].orEmpty() }) { needed ->
            val role = principal<UserIdPrincipal>()?.let { roles[it.name] } ?: "Guest"
            // E.g. user maps to User, whose read and write lack delete, so removing a book is
            // denied and the test expects 403.
            permissions.getValue(role).containsAll(needed)
        }
    }
}

fun main() {
    embeddedServer(CIO, port = 8080, host = "localhost", module = Application::module).start(wait = true)
}
