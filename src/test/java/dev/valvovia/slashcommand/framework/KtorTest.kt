/*
 * Tests the Ktor side of the framework against the classes in the web test package: authorizations
 * looked up by name, and route metadata read from the @Route annotation.
 */
package dev.valvovia.slashcommand.framework

import dev.valvovia.slashcommand.framework.annotations.RouteMethod
import dev.valvovia.slashcommand.framework.handlers.AuthorizationHandler
import dev.valvovia.slashcommand.framework.interfaces.getAuthorization
import dev.valvovia.slashcommand.framework.web.UsersRoute
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class KtorTest {
    @Test
    fun `an authorization found by its name stores a value that the call reads back by type`() = testApplication {
        val authorizations = AuthorizationHandler("dev.valvovia.slashcommand.framework.web")
        // The handler scans the package, so finding no "off" entry shows that the @Disabled
        // OffAuthorization was skipped.
        assertNull(authorizations.getAuthorization("off"), "a @Disabled authorization is not loaded")
        routing {
            get("/") {
                // Running the authorization on the call stores the Token header as a String;
                // getAuthorization<String> then reads it back by its type.
                authorizations.getAuthorization("token")!!(call)
                call.respondText(call.getAuthorization<String>())
            }
        }
        // A "secret" header comes back as the body; without the header TokenAuthorization would
        // store "none".
        assertEquals("secret", client.get("/") { header("Token", "secret") }.bodyAsText())
    }

    @Test
    fun `a route gives the path and method of its annotation`() {
        // UsersRoute declares nothing but its annotation, so path and method can only come from
        // @Route("/users", POST).
        assertEquals("/users" to RouteMethod.POST, UsersRoute().let { it.path to it.method })
    }
}
