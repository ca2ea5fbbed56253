package com.beldatec.dni

import java.net.CookiePolicy
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI

/**
 * Simple cookie policy backed by an in-memory map.
 * Optionally, also saves cookies to the given store.
 */
class CookiePolicyHandler(
    private val cookieStore: CookieStore? = null
) : CookiePolicy {

    // Cookies aceptadas por dominio
    private val acceptedByHost = mutableMapOf<String, MutableList<HttpCookie>>()

    data class Cookie(val uri: URI, val httpCookie: HttpCookie)

    fun clearAll() {
        acceptedByHost.clear()
        // Store failures are swallowed so the in-memory map is still cleared.
        try { cookieStore?.removeAll() } catch (_: Throwable) {}
    }

    /** Construir el header "Cookie" para un host */
    fun cookieHeaderFor(uri: URI): String? {
        val cookies = getAccepted(uri)
        // Returns null rather than an empty string so callers can omit the header.
        if (cookies.isEmpty()) return null
        return cookies.joinToString("; ") { "${it.name}=${it.value}" }
    }
    fun getAccepted(uri: URI): List<HttpCookie> {
        // A URI without host maps to the empty-string key, shared by all such URIs.
        val host = (uri.host ?: "").lowercase()
        // Returns a copy without expired cookies, so callers cannot mutate the stored list; hosts
        // match exactly, lowercased, without domain or path rules.
        return acceptedByHost[host]?.filter { !it.hasExpired() } ?: emptyList()
    }

    override fun shouldAccept(uri: URI, cookie: HttpCookie): Boolean {
        return try {
            // Guarda también en CookieStore simple (opcional)
            cookieStore?.add(uri, cookie)

            // Por defecto, aceptamos todo
            val host = (uri.host ?: "").lowercase()
            // A re-sent cookie (same name, domain and path) replaces the old one; one with
            // Max-Age=0 only removes it.
            acceptedByHost.getOrPut(host) { mutableListOf() }.apply { remove(cookie); if (cookie.maxAge != 0L) add(cookie) }
            true
        } catch (_: Throwable) {
            // Any failure, including from the optional store, rejects the cookie.
            false
        }
    }
}
