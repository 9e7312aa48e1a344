package de.zenbenex.ktorAnnotatedRouting.routeCreator

/**
 * An enum to represent all the types of parameters that can affect how the route function is executed.
 */
internal enum class ParameterType {
    /**
     * BODY, POST, PATH and QUERY read request data; CALL passes the call itself.
     */
    BODY, POST, PATH, QUERY, CALL
}
