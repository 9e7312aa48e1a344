/*
 * Declares the example book routes under the books prefix, one annotated method per endpoint; the
 * tests expect createRoutes to serve each implementation result as JSON.
 */
package de.zenbenex.ktorAnnotatedRouting.example

import de.zenbenex.ktorAnnotatedRouting.annotations.Authenticator
import de.zenbenex.ktorAnnotatedRouting.annotations.HttpMethod
import de.zenbenex.ktorAnnotatedRouting.annotations.Path
import de.zenbenex.ktorAnnotatedRouting.annotations.PathParam
import de.zenbenex.ktorAnnotatedRouting.annotations.PostParam
import de.zenbenex.ktorAnnotatedRouting.annotations.QueryParam
import de.zenbenex.ktorAnnotatedRouting.annotations.RequiredRole

@Path("books")
interface BookApi {
    @Path
    fun all(): List<Book>

    /**
     * {id} in the template feeds the id parameter; the tests expect a null result to answer 204 No
     * Content.
     */
    @Path("{id}")
    fun one(@PathParam("id") id: Int): Book?

    @Path("first")
    fun first(@QueryParam("count") count: Int): List<Book>

    /**
     * An unannotated parameter on a Post route is read from the request body; a method with two
     * such parameters is refused.
     */
    @Path(method = HttpMethod.Post)
    fun add(book: Book): Book

    @Path("form", HttpMethod.Post)
    fun addForm(@PostParam("id") id: Int, @PostParam("title") title: String): Book

    @Path(method = HttpMethod.Put)
    fun update(book: Book): Book

    /**
     * Needs basic credentials and the Admin role; tests expect 401 without credentials and 403 for
     * the user account.
     */
    @Path("{id}", HttpMethod.Delete)
    @Authenticator("basic")
    @RequiredRole("Admin")
    fun remove(@PathParam("id") id: Int): Book
}
