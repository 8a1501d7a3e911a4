/*
 * Holds a user's uid together with the name of its app.
 */
package accountdata

data class UserImpl(val uid: String, val appName: String)
