package de.zenbenex.ktorAnnotatedRouting.routeCreator

import de.zenbenex.ktorAnnotatedRouting.annotations.Authenticator
import de.zenbenex.ktorAnnotatedRouting.annotations.HttpMethod
import de.zenbenex.ktorAnnotatedRouting.annotations.Path
import de.zenbenex.ktorAnnotatedRouting.annotations.PathParam
import de.zenbenex.ktorAnnotatedRouting.annotations.PostParam
import de.zenbenex.ktorAnnotatedRouting.annotations.QueryParam
import de.zenbenex.ktorAnnotatedRouting.annotations.RequiredPermissions
import de.zenbenex.ktorAnnotatedRouting.annotations.RequiredRole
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
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.auth.basic
import io.ktor.server.auth.principal
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.doublereceive.DoubleReceive
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlinx.serialization.Serializable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

@Serializable
data class Item(val id: Int, val name: String)

@Path("items")
interface ItemApi {
    @Path("all")
    fun all(): List<Item>

    @Path("one/{id}")
    fun one(@PathParam("id") id: Int): Item?

    @Path("find")
    fun find(@QueryParam("n") n: Int, call: ApplicationCall): String

    @Path("add", HttpMethod.Post)
    fun add(item: Item): Item

    @Path("form", HttpMethod.Post)
    fun form(@PostParam("id") id: Int, @PostParam("name") name: String): Item

    @Path("rename", HttpMethod.Put)
    fun rename(item: Item): Item

    @Path("remove/{id}", HttpMethod.Delete)
    @RequiredRole("Admin")
    @RequiredPermissions("delete")
    suspend fun remove(@PathParam("id") id: Int): Item

    @Path("me")
    @Authenticator("basic")
    fun me(call: ApplicationCall): String
}

class ItemApiImpl : ItemApi {
    val items = mutableListOf(Item(1, "a"))
    override fun all() = items
    override fun one(id: Int) = items.firstOrNull { it.id == id }
    override fun find(n: Int, call: ApplicationCall) = "${n + 1} ${call.request.path()}"
    override fun add(item: Item) = item.also { items += it }
    override fun form(id: Int, name: String) = add(Item(id, name))
    override fun rename(item: Item) = item.also { items[items.indexOfFirst { it.id == item.id }] = it }
    override suspend fun remove(id: Int) = one(id)?.also { items -= it } ?: throw HttpException(HttpStatusCode.NotFound)
    override fun me(call: ApplicationCall) = call.principal<UserIdPrincipal>()!!.name
}

@Path("user")
@RequiredRole("User")
interface UserApi {
    @Path
    fun hello(): String

    @Path("secret")
    @RequiredPermissions("deny")
    fun secret(): String
}

class UserApiImpl : UserApi {
    override fun hello() = "hello"
    override fun secret() = "secret"
}

interface BrokenApi {
    @Path("broken", HttpMethod.Post)
    fun twoBodies(a: Item, b: Item): Item
}

class BrokenApiImpl : BrokenApi {
    override fun twoBodies(a: Item, b: Item) = a
}

class CreateRoutesTest {
    private val rolePermissions = mapOf("Guest" to setOf("read"), "User" to setOf("write"), "Admin" to setOf("all"))
    private val checked = mutableMapOf<String, Set<String>>()

    private fun withApi(api: Any, block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application {
            install(ContentNegotiation) { json() }
            install(DoubleReceive)
            install(StatusPages) { exception<HttpException> { call, e -> call.respond(e.statusCode) } }
            install(Authentication) {
                basic("basic") { validate { if (it.password == "pw") UserIdPrincipal(it.name) else null } }
            }
            routing {
                createRoutes(api, permissionForRole = { rolePermissions[it].orEmpty() }) { needed ->
                    checked[request.path()] = needed
                    "deny" !in needed
                }
            }
        }
        block()
    }

    private suspend fun HttpResponse.assert(status: HttpStatusCode, body: String) {
        assertEquals(status, this.status)
        assertEquals(body, bodyAsText())
    }

    private suspend fun ApplicationTestBuilder.postJson(path: String, json: String) =
        client.post(path) { contentType(ContentType.Application.Json); setBody(json) }

    @Test
    fun routesBindParametersAndAnswerResults() = withApi(ItemApiImpl()) {
        client.get("/items/all").assert(HttpStatusCode.OK, """[{"id":1,"name":"a"}]""")
        client.get("/items/one/1").assert(HttpStatusCode.OK, """{"id":1,"name":"a"}""")
        client.get("/items/one/9").assert(HttpStatusCode.NoContent, "")
        client.get("/items/find?n=41").assert(HttpStatusCode.OK, "42 /items/find")
        postJson("/items/add", """{"id":2,"name":"b"}""").assert(HttpStatusCode.OK, """{"id":2,"name":"b"}""")
        client.put("/items/rename") { contentType(ContentType.Application.Json); setBody("""{"id":2,"name":"c"}""") }
        client.get("/items/all").assert(HttpStatusCode.OK, """[{"id":1,"name":"a"},{"id":2,"name":"c"}]""")
        client.delete("/items/remove/2").assert(HttpStatusCode.OK, """{"id":2,"name":"c"}""")
    }

    @Test
    fun formFieldsAreBoundToPostParams() = withApi(ItemApiImpl()) {
        client.submitForm("/items/form", parameters { append("id", "3"); append("name", "x") })
            .assert(HttpStatusCode.OK, """{"id":3,"name":"x"}""")
    }

    @Test
    fun permissionCheckGetsFunctionThenClassThenGuestPermissions() {
        withApi(ItemApiImpl()) {
            client.get("/items/all")
            client.delete("/items/remove/1")
        }
        withApi(UserApiImpl()) {
            client.get("/user").assert(HttpStatusCode.OK, "hello")
            client.get("/user/secret").assert(HttpStatusCode.Forbidden, "")
        }
        assertEquals(setOf("read"), checked["/items/all"])
        assertEquals(setOf("all", "delete"), checked["/items/remove/1"])
        assertEquals(setOf("write", "read"), checked["/user"])
        assertEquals(setOf("write", "deny"), checked["/user/secret"])
    }

    @Test
    fun authenticatorGuardsRouteAndHandsOnPrincipal() = withApi(ItemApiImpl()) {
        assertEquals(HttpStatusCode.Unauthorized, client.get("/items/me").status)
        client.get("/items/me") { basicAuth("admin", "pw") }.assert(HttpStatusCode.OK, "admin")
    }

    @Test
    fun httpExceptionKeepsItsStatus() = withApi(ItemApiImpl()) {
        assertEquals(HttpStatusCode.NotFound, client.delete("/items/remove/9").status)
    }

    @Test
    fun twoBodyParametersAreRefused() = testApplication {
        application {
            routing {
                val e = assertFailsWith<IllegalStateException> { createRoutes(BrokenApiImpl()) { true } }
                assertTrue("twoBodies" in e.message!!)
            }
        }
        startApplication()
    }

    @Test
    fun arrayRegistersEveryApiAndLogs() {
        val log = mutableListOf<String>()
        logFunction = { log += it }
        testApplication {
            application {
                install(Authentication) { basic("basic") {} }
                routing { createRoutes(arrayOf(ItemApiImpl(), UserApiImpl())) { true } }
            }
            client.get("/items/find?n=1").assert(HttpStatusCode.OK, "2 /items/find")
            client.get("/user").assert(HttpStatusCode.OK, "hello")
        }
        logFunction = {}
        assertTrue("load routes for class ${UserApiImpl::class}" in log)
        assertTrue("creating routing for Delete remove/{id}" in log)
    }
}
