/*
 * Exercises createRoutes through Ktor's test host: the example module for binding, results and
 * auth, and standalone routing blocks for registration errors and multi-object registration.
 * withExample builds a fresh application each time, so every test starts from the two seeded
 * books. The last test replaces the global logFunction before starting and resets it afterward.
 */
package de.zenbenex.ktorAnnotatedRouting.routeCreator

import de.zenbenex.ktorAnnotatedRouting.annotations.Authenticator
import de.zenbenex.ktorAnnotatedRouting.annotations.HttpMethod
import de.zenbenex.ktorAnnotatedRouting.annotations.Path
import de.zenbenex.ktorAnnotatedRouting.annotations.RequiredPermissions
import de.zenbenex.ktorAnnotatedRouting.annotations.RequiredRole
import de.zenbenex.ktorAnnotatedRouting.example.Book
import de.zenbenex.ktorAnnotatedRouting.example.BookApiImpl
import de.zenbenex.ktorAnnotatedRouting.example.module
import io.ktor.client.request.basicAuth
import io.ktor.client.request.delete
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.auth.basic
import io.ktor.server.auth.principal
import io.ktor.server.request.path
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class CreateRoutesTest {
    /**
     * The class-level path and role apply to both methods, served as /user and /user/secret.
     */
    @Path("user")
    @RequiredRole("User")
    interface UserApi {
        @Path
        @Authenticator("basic", optional = true)
        fun hello(call: ApplicationCall): String

        @Path("secret")
        @RequiredPermissions("deny")
        fun secret(): String
    }

    class UserApiImpl : UserApi {
        override fun hello(call: ApplicationCall) = "hello " + (call.principal<UserIdPrincipal>()?.name ?: "guest")
        override fun secret() = "secret"
    }

    /**
     * Two unannotated parameters would both claim the one request body; createRoutes throws
     * IllegalStateException naming the method.
     */
    class BrokenApi {
        @Path("broken", HttpMethod.Post)
        fun twoBodies(a: Book, b: Book) = a
    }

    /**
     * A fresh test application per call, so BookApiImpl's list starts again from books 1 and 2.
     */
    private fun withExample(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { module() }
        block()
    }

    /**
     * Checks the status first, then the whole body text.
     */
    private suspend fun HttpResponse.assert(status: HttpStatusCode, body: String) {
        assertEquals(status, this.status)
        assertEquals(body, bodyAsText())
    }

    @Test
    fun routesBindParametersAndAnswerResults() = withExample {
        client.get("/books/2").assert(HttpStatusCode.OK, """{"id":2,"title":"Ktor"}""")
        // one returns null for id 9, which the route answers with 204 and an empty body.
        client.get("/books/9").assert(HttpStatusCode.NoContent, "")
        client.get("/books/first?count=1").assert(HttpStatusCode.OK, """[{"id":1,"title":"Kotlin"}]""")
        client.post("/books") { contentType(ContentType.Application.Json); setBody("""{"id":3,"title":"a"}""") }
            .assert(HttpStatusCode.OK, """{"id":3,"title":"a"}""")
        // The put result is not asserted; its effect shows as title b in the final listing.
        client.put("/books") { contentType(ContentType.Application.Json); setBody("""{"id":1,"title":"b"}""") }
        client.delete("/books/2") { basicAuth("admin", "admin") }.assert(HttpStatusCode.OK, """{"id":2,"title":"Ktor"}""")
        // After the put, the delete of 2 and the post of 3, books 1 (now b) and 3 remain in
        // insertion order.
        client.get("/books").assert(HttpStatusCode.OK, """[{"id":1,"title":"b"},{"id":3,"title":"a"}]""")
    }

    @Test
    fun formFieldsAreBoundToPostParams() = withExample {
        // Quotes and a backslash survive form decoding and return JSON-escaped in the title.
        client.submitForm("/books/form", parameters { append("id", "4"); append("title", """a "b" c:\d""") })
            .assert(HttpStatusCode.OK, """{"id":4,"title":"a \"b\" c:\\d"}""")
    }

    @Test
    fun authenticationAndPermissionCheckGuardRoutes() = withExample {
        // No credentials on an authenticated route gives 401.
        assertEquals(HttpStatusCode.Unauthorized, client.delete("/books/1").status)
        // user authenticates but its User role lacks delete, so the check fails with 403.
        assertEquals(HttpStatusCode.Forbidden, client.delete("/books/1") { basicAuth("user", "user") }.status)
        // admin passes both checks; remove then throws for the missing id, mapped to 404.
        assertEquals(HttpStatusCode.NotFound, client.delete("/books/9") { basicAuth("admin", "admin") }.status)
    }

    @Test
    fun twoBodyParametersAreRefused() = testApplication {
        application {
            routing {
                // The failure arises while routes are registered, so it is asserted inside the
                // routing block.
                val e = assertFailsWith<IllegalStateException> { createRoutes(BrokenApi()) { true } }
                assertTrue("twoBodies" in e.message!!)
            }
        }
        // Starts the application so the routing block and its assertions run.
        startApplication()
    }

    @Test
    fun arrayRegistersEveryApiWithPermissionsFunctionThenClassThenGuest() {
        val log = mutableListOf<String>()
        // Records, per request path, the needed-permission set handed to the check lambda.
        val checked = mutableMapOf<String, Set<String>>()
        // Guest's read and User's write are disjoint, so each checked set shows where its members
        // came from.
        val permissions = mapOf("Guest" to setOf("read"), "User" to setOf("write"))
        // Set before the application starts, so registration messages land in log.
        logFunction = { log += it }
        testApplication {
            application {
                // Accepts any credentials, so basicAuth with ann yields principal ann.
                install(Authentication) { basic("basic") { validate { UserIdPrincipal(it.name) } } }
                routing {
                    // The array registers both objects' routes in one call: BookApiImpl under
                    // books, UserApiImpl under user.
                    createRoutes(arrayOf(BookApiImpl(), UserApiImpl()), permissionForRole = { permissions[it].orEmpty() }) {
                        checked[request.path()] = it
                        true
                    }
                }
            }
            // one carries no role or permission annotations, and the check receives only Guest's
            // read.
            client.get("/books/9").assert(HttpStatusCode.NoContent, "")
            client.get("/user").assert(HttpStatusCode.OK, "hello guest")
            client.get("/user") { basicAuth("ann", "x") }.assert(HttpStatusCode.OK, "hello ann")
            client.get("/user/secret").assert(HttpStatusCode.OK, "secret")
        }
        // Resets the global hook to a no-op once the application has finished.
        logFunction = {}
        assertEquals(setOf("read"), checked["/books/9"])
        // hello: the class role User gives write, and the expected set also holds Guest's read.
        assertEquals(setOf("write", "read"), checked["/user"])
        // secret: its own deny joins the class role's write, and Guest's read is not expected.
        assertEquals(setOf("write", "deny"), checked["/user/secret"])
        // Log lines are matched whole, so this wording must match createRoutes's messages exactly.
        assertTrue("load routes for class ${UserApiImpl::class}" in log)
        // Delete is the HttpMethod name and {id} the method-level template without the books
        // prefix.
        assertTrue("creating routing for Delete {id}" in log)
    }
}
