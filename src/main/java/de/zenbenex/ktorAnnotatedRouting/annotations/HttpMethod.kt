/*
 * The four HTTP verbs a Path annotation can select.
 */
package de.zenbenex.ktorAnnotatedRouting.annotations

enum class HttpMethod { Get, Post, Put, Delete }
