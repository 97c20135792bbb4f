/*
 * Web classes that KtorTest loads by package. TokenAuthorization stores the request's Token header
 * under the name "token". OffAuthorization is @Disabled and must not be found. UsersRoute carries
 * only its @Route annotation.
 */
package dev.valvovia.slashcommand.framework.web

import dev.valvovia.slashcommand.framework.annotations.Disabled
import dev.valvovia.slashcommand.framework.annotations.Route
import dev.valvovia.slashcommand.framework.annotations.RouteMethod
import dev.valvovia.slashcommand.framework.interfaces.IAuthorization
import dev.valvovia.slashcommand.framework.interfaces.IRoute
import dev.valvovia.slashcommand.framework.interfaces.setAuthorization
import io.ktor.server.application.ApplicationCall

class TokenAuthorization : IAuthorization<String> {
    override val name = "token"
    override val type = String::class

    /**
     * A missing Token header stores "none". The value is stored as a String, so callers read it
     * back with getAuthorization<String>.
     */
    override suspend fun invoke(call: ApplicationCall) = call.setAuthorization(call.request.headers["Token"] ?: "none")
}

@Disabled
class OffAuthorization : IAuthorization<String> {
    override val name = "off"
    override val type = String::class

    override suspend fun invoke(call: ApplicationCall) {}
}

/**
 * The path and method come from this annotation, because the class body is empty.
 */
@Route("/users", RouteMethod.POST)
class UsersRoute : IRoute
