/*
 * Runs one routed request: a permission check, then argument conversion, then a reflective suspend
 * call of actualFunction on api, then the response. The check comes first, so a refused call reads
 * no parameters and never reaches the function.
 */
package de.zenbenex.ktorAnnotatedRouting.routeCreator

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.RoutingContext
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KFunction
import kotlin.reflect.KType
import kotlin.reflect.full.callSuspend

internal class CreateRoutesCreateRoutesHttpCallClosure6x2x1x1(
    private val requiredPermissionCheck: (ApplicationCall, Set<String>) -> Boolean,
    private val neededPermissions: Set<String>,
    private val parameterEntries: List<ParameterEntry>,
    private val actualFunction: KFunction<*>,
    private val api: Any,
    private val returnType: KType
) : suspend (RoutingContext) -> Unit {

    override suspend fun invoke(context: RoutingContext) {
        val call = context.call
        if (!requiredPermissionCheck(call, neededPermissions)) {
            throw HttpException(HttpStatusCode.Forbidden)
        }

        // Arguments follow parameterEntries order and are passed after api, which fills the
        // receiver slot.
        val parameters = parameterEntries.map { entry ->
            entry.toParameter(call)
        }.toTypedArray()

        // unwrap exceptions thrown by the reflectively invoked function
        val result = try {
            actualFunction.callSuspend(api, *parameters)
        } catch (e: InvocationTargetException) {
            // Rethrows the function's own exception instead of the reflection wrapper.
            throw e.targetException
        }

        // Non-null results are sent with returnType's type info; null gives 204 without a body.
        if (result != null) {
            call.respond(result, returnType.toTypeInfo())
        } else {
            call.response.status(HttpStatusCode.NoContent)
        }
    }
}
