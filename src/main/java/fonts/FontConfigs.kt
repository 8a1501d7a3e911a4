package fonts

import android.content.Context
import android.content.Intent
import emoji.FontLoader

class FontConfigs(@JvmField val loader: FontLoader) {
    companion object {
        /** The config of the device's emoji font provider, or null when the device has none. */
        @JvmStatic
        fun create(context: Context): FontConfigs? {
            val providers = context.packageManager.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            val provider = providers.firstOrNull()?.providerInfo ?: return null
            return FontConfigs(FontLoader(context, provider.authority))
        }
    }
}
