/*
 * Holds an Android context, exposed as a field for Java callers.
 */
package loaders

import android.content.Context

class EmojiLoader(@JvmField val context: Context)
