/*
 * Builds the argument for one route-function parameter from a Ktor call, taking it from the
 * request body, a form field, a path or query parameter, or the call itself. Form fields are
 * parsed once per call and stored in the call's attributes, so several form parameters share a
 * single receive.
 */
package de.zenbenex.ktorAnnotatedRouting.routeCreator

import io.ktor.http.Parameters
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receive
import io.ktor.server.request.receiveNullable
import io.ktor.util.AttributeKey
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private val formParametersKey = AttributeKey<Parameters>("formParameters")

/**
 * Represents a parameter of a function as an object
 */
internal data class ParameterEntry(val parameterType: ParameterType, val type: KType, val name: String? = null) {
    suspend fun toParameter(call: ApplicationCall): Any? =
        when (parameterType) {
            ParameterType.BODY -> call.receive(type.toTypeInfo())

            ParameterType.POST -> {
                val info = TypeInfo(Parameters::class, typeOf<Parameters>())
                // the form is received once and kept for the call's other form parameters
                val parameters = call.attributes.getOrNull(formParametersKey)
                    ?: (call.receiveNullable<Parameters>(info) ?: throw CannotTransformContentToTypeException(info.kotlinType!!))
                        .also { call.attributes.put(formParametersKey, it) }
                // The name must be set for form, path and query entries, or the assertion throws;
                // a missing field yields null rather than an error.
                parameters[name!!]?.toType(type)
            }

            ParameterType.PATH -> call.parameters[name!!]?.toType(type)

            ParameterType.QUERY -> call.request.queryParameters[name!!]?.toType(type)

            // Ignores the name and type and passes the call itself through.
            ParameterType.CALL -> call
        }
}
