/*
 * Value key for a user; the uid may be null.
 */
package users

data class UserKey(val uid: String?)
