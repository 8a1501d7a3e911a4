package accounts

/** An ID token, with its issue and expiry times in milliseconds. */
data class TokenResult(val token: String, val issuedAt: Long, val expiresAt: Long)
