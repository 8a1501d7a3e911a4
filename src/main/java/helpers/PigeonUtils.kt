/*
 * Turns a token result into a map of the token and its times, and passes an exception, unwrapped
 * by ErrorFactory, on to the given result.
 */
package helpers

import accounts.TokenResult
import errors.ErrorFactory
import io.flutter.plugins.firebase.auth.r_2

object PigeonUtils {
    @JvmStatic
    fun toPigeonToken(token: TokenResult): Map<String, Any?> =
        mapOf("token" to token.token, "issuedAt" to token.issuedAt, "expiresAt" to token.expiresAt)

    @JvmStatic
    fun reportError(result: r_2, e: Exception) = result.a(ErrorFactory.fromException(e))
}
