package com.norlenix.android.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale

/**
 * Each key is a string resource name: res/values is Polish, res/values-en English. Placeholders
 * in the texts are written {name} and filled from the args pairs.
 */
object LocaleHelper {
    private lateinit var appContext: Context

    private val _currentLang = MutableStateFlow("pl")
    val currentLang: StateFlow<String> = _currentLang.asStateFlow()

    /** Resources of the last language looked up, so a lookup does not build a context each time. */
    private var cached: Pair<String, Resources>? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        _currentLang.value = SettingsPrefs.getLanguage(appContext)
    }

    fun setLanguage(lang: String) {
        SettingsPrefs.setLanguage(appContext, lang)
        _currentLang.value = lang
    }

    /** Reads currentLang as state, so the calling composable recomposes when the language changes. */
    @Composable
    fun t(key: String, vararg args: Pair<String, Any>): String {
        val lang by currentLang.collectAsState()
        return lookup(lang, key, args)
    }

    fun tSync(key: String, vararg args: Pair<String, Any>): String = lookup(_currentLang.value, key, args)

    private fun lookup(lang: String, key: String, args: Array<out Pair<String, Any>>): String {
        val res = resourcesFor(lang)
        val id = res.getIdentifier(key, "string", appContext.packageName)
        // An unknown key shows as the key itself.
        if (id == 0) return key
        return args.fold(res.getString(id)) { text, (name, value) -> text.replace("{$name}", value.toString()) }
    }

    private fun resourcesFor(lang: String): Resources {
        cached?.let { (l, res) -> if (l == lang) return res }
        val config = Configuration(appContext.resources.configuration).apply { setLocale(Locale(lang)) }
        val res = appContext.createConfigurationContext(config).resources
        cached = lang to res
        return res
    }
}
