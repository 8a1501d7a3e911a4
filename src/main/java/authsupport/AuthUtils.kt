/*
 * Returns the signed-in FirebaseAuth user for an app looked up by name, or null.
 */
package authsupport

import accountdata.UserImpl
import com.google.firebase.auth.FirebaseAuth
import io.flutter.plugins.firebase.auth.m_2
import platform.Apps

object AuthUtils {
    @JvmStatic
    fun currentUser(app: m_2): UserImpl? = FirebaseAuth.getInstance(Apps.named(app.a)).currentUser
}
