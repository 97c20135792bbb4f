/*
 * Lists the nine standard HTTP request methods as enum constants.
 */
package dev.valvovia.slashcommand.framework.annotations

enum class RouteMethod {
    GET,
    HEAD,
    POST,
    PUT,
    DELETE,
    CONNECT,
    OPTIONS,
    TRACE,
    PATCH
}
