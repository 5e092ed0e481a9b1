package com.norlenix.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.norlenix.android.ui.navigation.NorleNixNavGraph
import com.norlenix.android.ui.screens.VaultViewModel
import com.norlenix.android.ui.theme.NorleNixTheme

/**
 * Hosts the whole Compose UI. The autofill-save notification opens it with the login, password
 * and domain as extras, which the login and add screens prefill after unlock.
 */
class MainActivity : FragmentActivity() {

    companion object {
        const val EXTRA_AUTOFILL_LOGIN = "autofill_login"
        const val EXTRA_AUTOFILL_PASSWORD = "autofill_password"
        const val EXTRA_AUTOFILL_DOMAIN = "autofill_domain"
        internal const val REQUEST_IMPORT = 7001
    }

    // The factory holds this activity's own Application (the shared default one keeps the first it saw).
    private val viewModel: VaultViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }
    private var importCallback: ((Uri) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        val login = intent.getStringExtra(EXTRA_AUTOFILL_LOGIN)
        val password = intent.getStringExtra(EXTRA_AUTOFILL_PASSWORD)
        val domain = intent.getStringExtra(EXTRA_AUTOFILL_DOMAIN)
        setContent {
            NorleNixTheme {
                NorleNixNavGraph(viewModel = viewModel, autoFillLogin = login, autoFillPassword = password, autoFillDomain = domain)
            }
        }
    }

    fun setImportCallback(callback: (Uri) -> Unit) {
        importCallback = callback
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK && uri != null) importCallback?.invoke(uri)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        viewModel.noteActivity()
    }

    override fun onResume() {
        super.onResume()
        viewModel.checkAutoLock()
    }

    override fun onStop() {
        super.onStop()
        viewModel.lockOnBackground()
    }
}
