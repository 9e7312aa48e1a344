/*
 * Carries a path string and an HTTP method behind the Path interface, so a Path value can be built
 * in code rather than read from a declaration. The constructors fill missing members with an empty
 * path and HttpMethod.Get. Equality and hashing follow the annotation rules, so instances match
 * any Path with the same members.
 */
package de.zenbenex.ktorAnnotatedRouting.routeCreator;

import de.zenbenex.ktorAnnotatedRouting.annotations.HttpMethod;
import de.zenbenex.ktorAnnotatedRouting.annotations.Path;

import java.lang.annotation.Annotation;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runtime instance of the {@link Path} annotation.
 */
public final class CreateRoutesAnnotationImplDeZenbenexKtorAnnotatedRoutingAnnotationsPathClosure0 implements Path {
    private final String path;
    private final HttpMethod method;

    public CreateRoutesAnnotationImplDeZenbenexKtorAnnotatedRoutingAnnotationsPathClosure0(@NotNull String path,
            @NotNull HttpMethod method) {
        this.path = path;
        this.method = method;
    }

    public CreateRoutesAnnotationImplDeZenbenexKtorAnnotatedRoutingAnnotationsPathClosure0(@NotNull String path) {
        this(path, HttpMethod.Get);
    }

    public CreateRoutesAnnotationImplDeZenbenexKtorAnnotatedRoutingAnnotationsPathClosure0(@NotNull HttpMethod method) {
        this("", method);
    }

    public CreateRoutesAnnotationImplDeZenbenexKtorAnnotatedRoutingAnnotationsPathClosure0() {
        this("", HttpMethod.Get);
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public HttpMethod method() {
        return method;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // Any Path implementation can match, not only this class; null fails the instanceof test
        // and yields false.
        if (!(other instanceof Path)) {
            return false;
        }
        Path otherPath = (Path) other;
        if (!Objects.equals(path(), otherPath.path())) {
            return false;
        }
        // HttpMethod values are compared by identity, since enum constants are unique.
        return method() == otherPath.method();
    }

    // follows the java.lang.annotation.Annotation hashCode contract
    @Override
    public int hashCode() {
        // Multiplication binds before XOR, so each member contributes (127 times its name's hash)
        // XOR its value's hash, and the two contributions are summed.
        int result = "path".hashCode() * 127 ^ path.hashCode();
        result += "method".hashCode() * 127 ^ method.hashCode();
        return result;
    }

    @Override
    @NotNull
    public String toString() {
        return "@de.zenbenex.ktorAnnotatedRouting.annotations.Path(path=" + path + ", method=" + method + ")";
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return Path.class;
    }
}
