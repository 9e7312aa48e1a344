/*
 * In-memory BookApi over a mutable list seeded with two books, which every route function reads or
 * changes.
 */
package de.zenbenex.ktorAnnotatedRouting.example

import de.zenbenex.ktorAnnotatedRouting.routeCreator.HttpException
import io.ktor.http.HttpStatusCode

class BookApiImpl : BookApi {
    private val books = mutableListOf(Book(1, "Kotlin"), Book(2, "Ktor"))

    override fun all() = books

    override fun one(id: Int) = books.firstOrNull { it.id == id }

    override fun first(count: Int) = books.take(count)

    /**
     * Appends without checking for an existing id, so duplicates can coexist.
     */
    override fun add(book: Book) = book.also { books += it }

    override fun addForm(id: Int, title: String) = add(Book(id, title))

    override fun update(book: Book) = book.also { books[books.indexOfFirst { it.id == book.id }] = it }

    /**
     * An unknown id throws HttpException(NotFound), which Example's StatusPages turns into a 404.
     */
    override fun remove(id: Int) = one(id)?.also { books -= it } ?: throw HttpException(HttpStatusCode.NotFound)
}
