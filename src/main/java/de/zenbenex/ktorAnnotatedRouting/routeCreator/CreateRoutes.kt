/*
 * Registers Ktor routes by reflecting over API objects whose classes or supertypes carry Path
 * annotations on member functions. For each annotated function it joins the class-level and
 * function-level paths, classifies the parameters, finds the implementing function on the object's
 * own class, and resolves the authenticator and needed permissions. It then binds a GET, POST, PUT
 * or DELETE handler, wrapped in authenticate when an authenticator applies. Parameter conversion
 * and type-info helpers are shared with the handler code, and all log output goes through the
 * replaceable logFunction.
 */
package de.zenbenex.ktorAnnotatedRouting.routeCreator

import de.zenbenex.ktorAnnotatedRouting.annotations.Authenticator
import de.zenbenex.ktorAnnotatedRouting.annotations.HttpMethod
import de.zenbenex.ktorAnnotatedRouting.annotations.Path
import de.zenbenex.ktorAnnotatedRouting.annotations.PathParam
import de.zenbenex.ktorAnnotatedRouting.annotations.PostParam
import de.zenbenex.ktorAnnotatedRouting.annotations.QueryParam
import de.zenbenex.ktorAnnotatedRouting.annotations.RequiredPermissions
import de.zenbenex.ktorAnnotatedRouting.annotations.RequiredRole

import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.RoutingHandler
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.platformType

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlin.reflect.full.allSuperclasses
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.functions
import kotlin.reflect.full.hasAnnotation
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.valueParameters

/**
 * Sink for every info message; the default discards them, and callers replace it to see route
 * loading.
 */
var logFunction: (String) -> Unit = {}

/**
 * Registers each object in turn with the same settings; the role check is passed on as the
 * permission check of the single-object overload.
 */
@Suppress("unused")
fun Routing.createRoutes(
    api: Array<Any>,
    guestRole: String = "Guest",
    permissionForRole: (String) -> Set<String> = { emptySet() },
    requiredRoleCheck: ApplicationCall.(Set<String>) -> Boolean,
) {
    api.forEach {
        this.createRoutes(it, guestRole, permissionForRole, requiredRoleCheck)
    }
}

@Suppress("unused")
fun Routing.createRoutes(
    api: Any,
    guestRole: String = "Guest",
    permissionForRole: (String) -> Set<String> = { emptySet() },
    requiredPermissionCheck: ApplicationCall.(Set<String>) -> Boolean
) {
    info { "load routes for class ${api::class}" }
    // The object's own class comes first, so its class-level annotations win over any supertype's
    // in the firstOrNull lookups below.
    val classes = listOf(api::class) + api::class.allSuperclasses
    val baseAnnotation: Path = classes.firstOrNull { it.hasAnnotation<Path>() }?.findAnnotation()
        ?: CreateRoutesAnnotationImplDeZenbenexKtorAnnotatedRoutingAnnotationsPathClosure0()
    // Without a RequiredRole anywhere in the hierarchy, endpoints default to the guest role alone.
    val defaultRoles = classes.firstOrNull { it.hasAnnotation<RequiredRole>() }?.findAnnotation<RequiredRole>()?.roles?.toSet()
        ?: setOf(guestRole)
    // Without a RequiredPermissions anywhere in the hierarchy, the guest role's permissions are
    // the default.
    val defaultPermissions = classes.firstOrNull { it.hasAnnotation<RequiredPermissions>() }?.findAnnotation<RequiredPermissions>()?.permissions?.toSet()
        ?: permissionForRole(guestRole)
    val baseAuthenticator: Authenticator? = classes.firstOrNull { it.hasAnnotation<Authenticator>() }?.findAnnotation<Authenticator>()
    info { "basePath: ${baseAnnotation.path}" }
    classes.forEach { klass ->
        klass.memberFunctions.mapNotNull { fn ->
            info { "check function ${fn.name}" }
            // Functions without Path are dropped; after toMap, functions in one class with equal
            // Path values keep only the last.
            fn.findAnnotation<Path>()?.let { it to fn }
        }.toMap().forEach { (apiPath, interfaceFunction) ->
            info { "creating routing for ${apiPath.method} ${apiPath.path}" }
            // Empty segments are dropped before joining, e.g. base "api" and "users/{id}" give
            // "api/users/{id}", while base "" gives "users/{id}".
            val endpointPath = listOf(baseAnnotation.path, apiPath.path).mapNotNull { it.ifEmpty { null } }.joinToString("/")
            val functionParameters = interfaceFunction.valueParameters
            val returnType = interfaceFunction.returnType
            val parameterTypes = functionParameters.map { it.type }
            val parameterEntries = functionParameters.map { it.toParameterEntry() }
            // Fails at registration with IllegalStateException if more than one parameter would be
            // read from the request body.
            check(parameterEntries.filter { it.parameterType == ParameterType.BODY }.size <= 1) { "more then one body parameter in function ${interfaceFunction.name}" }
            // implementation function
            val actualFunction = api::class.functions.firstOrNull {
                // The implementation is matched by name and identical value-parameter types, so
                // overloads with other signatures are not picked.
                it.name == interfaceFunction.name && it.valueParameters.map { it.type } == parameterTypes
            }!!
            val (authenticator, neededPermissions) = getAuthInformation(baseAuthenticator, defaultRoles, defaultPermissions, permissionForRole, interfaceFunction, actualFunction)
            // Used as an expression, so the when must cover every HttpMethod value.
            val createRouting: Route.(String, RoutingHandler) -> Route = when(apiPath.method) {
                HttpMethod.Get -> Route::get
                HttpMethod.Post -> Route::post
                HttpMethod.Put -> Route::put
                HttpMethod.Delete -> Route::delete
            }
            // Wrapping registration in a lambda lets the same call run either inside an
            // authenticate block or directly on the routing.
            val httpCall: Route.() -> Unit = {
                createRouting(this, endpointPath, CreateRoutesCreateRoutesHttpCallClosure6x2x1x1(requiredPermissionCheck, neededPermissions, parameterEntries, actualFunction, api, returnType))
            }
            if (authenticator != null) {
                authenticate(authenticator.name, optional = authenticator.optional) {
                    httpCall()
                }
            } else {
                httpCall()
            }
        }
    }
}

private fun getAuthInformation(
    baseAuthenticator: Authenticator?,
    defaultRoles: Set<String>,
    defaultPermissions: Set<String>,
    permissionForRole: (String) -> Set<String>,
    interfaceFunction: KFunction<*>,
    actualFunction: KFunction<*>
): Pair<Authenticator?, Set<String>> {
    // Function annotations take precedence over class-level ones, and the implementation's over
    // the interface's.
    val authenticator: Authenticator? = actualFunction.findAnnotation()
        ?: interfaceFunction.findAnnotation()
        ?: baseAuthenticator
    val requiredRoles = actualFunction.findAnnotation<RequiredRole>()
        ?: interfaceFunction.findAnnotation<RequiredRole>()
    val requiredPermissions = actualFunction.findAnnotation<RequiredPermissions>()
        ?: interfaceFunction.findAnnotation<RequiredPermissions>()
    // Roles are expanded into permissions and merged with the explicit ones, e.g. roles {"Admin"}
    // mapping to {"read","write"} plus default {"read"} gives {"read","write"}.
    val neededRoles = (requiredRoles?.roles?.toSet() ?: defaultRoles).flatMap(permissionForRole)
    val neededPermissions = requiredPermissions?.permissions?.toSet() ?: defaultPermissions
    return authenticator to (neededRoles + neededPermissions).toSet()
}

private fun KParameter.toParameterEntry(): ParameterEntry {
    // Only the exact non-null ApplicationCall type counts as the call; anything else is checked
    // for PostParam, then PathParam, then QueryParam, and otherwise becomes the body.
    return if (this.type != typeOf<ApplicationCall>()) {
        this.findAnnotation<PostParam>()?.let {
            ParameterEntry(ParameterType.POST, this.type, it.name)
        } ?: this.findAnnotation<PathParam>()?.let {
            ParameterEntry(ParameterType.PATH, this.type, it.name)
        } ?: this.findAnnotation<QueryParam>()?.let {
            ParameterEntry(ParameterType.QUERY, this.type, it.name)
        } ?: ParameterEntry(ParameterType.BODY, this.type)
    } else {
        ParameterEntry(ParameterType.CALL, this.type)
    }
}

internal fun String.toType(type: KType): Any? {
    // The raw text is first encoded as a JSON string literal, then decoded with the serializer for
    // the target type.
    return Json.decodeFromString(serializer(type), Json.encodeToString(this))
}

internal fun KType.toTypeInfo(): TypeInfo {
    // The cast fails with ClassCastException when the classifier is not a class, such as a type
    // parameter.
    return TypeInfo(classifier as KClass<*>, platformType, this)
}

/**
 * The message lambda is always evaluated, even when logFunction discards the result.
 */
private fun info(message: () -> String) {
    logFunction(message())
}
