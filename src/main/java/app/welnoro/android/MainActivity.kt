package app.welnoro.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.welnoro.android.data.repository.ShoppingRepository
import app.welnoro.android.databinding.ActivityMainBinding
import app.welnoro.android.share.ListFile
import app.welnoro.android.share.SharedList
import app.welnoro.android.share.UpdateCheck
import app.welnoro.android.util.Palettes
import app.welnoro.android.util.ShareSummary
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val repo by lazy { ShoppingRepository(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and layout inflation, so whatever it applies is already in
        // place when the views are built.
        Palettes.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        handleShareIntent(intent)
        checkForUpdate()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so clearing its action in handleShareIntent also covers this
        // delivery after recreation.
        setIntent(intent)
        handleShareIntent(intent)
    }

    /**
     * Incoming shared list file (ACTION_SEND stream or ACTION_VIEW data) — parse it off the main thread,
     * then ask whether to merge it into the local lists.
     */
    private fun handleShareIntent(intent: Intent?) {
        if (intent == null) return

        // ACTION_SEND carries the file as an EXTRA_STREAM extra, while ACTION_VIEW carries it as
        // the intent data.
        val uri: Uri? = when (intent.action) {
            Intent.ACTION_SEND ->
                @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)
            Intent.ACTION_VIEW -> intent.data
            else -> null
        }
        // Other actions or a missing URI leave the intent untouched.
        if (uri == null) return
        // Consumed — a later rotation or process recreation must not import the same file again.
        intent.action = null

        lifecycleScope.launch {
            val shared = try {
                withContext(Dispatchers.IO) { ListFile.read(this@MainActivity, uri) }
            } catch (e: Exception) {
                // A destroyed activity (its scope cancelled, e.g. by rotation) shows nothing.
                ensureActive()
                // Unreadable file: log it and tell the user
                Log.w("Welnoro", "import parse failed for $uri", e)
                MaterialAlertDialogBuilder(this@MainActivity)
                    .setMessage(R.string.import_bad_file)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                // No confirmation dialog is offered after a parse failure.
                return@launch
            }
            confirmImport(shared)
        }
    }

    private fun confirmImport(shared: SharedList) {
        // A blank list name is shown as the app name.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.import_title)
            .setMessage(getString(R.string.import_message, shared.name.ifBlank { getString(R.string.app_name) }, shared.items.size))
            .setPositiveButton(R.string.import_button) { _, _ ->
                // Merging is a database write — off the main thread
                lifecycleScope.launch {
                    val result = withContext(Dispatchers.IO) { repo.mergeSharedList(shared) }
                    // Summary of what was merged
                    MaterialAlertDialogBuilder(this@MainActivity)
                        .setTitle(R.string.import_done_title)
                        .setMessage(ShareSummary.forReceiver(this@MainActivity, result))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Shows a banner with a download link when a newer build is available. */
    private fun checkForUpdate() {
        lifecycleScope.launch {
            // Null means nothing newer, so no banner is shown.
            val newer = UpdateCheck.latestNewerThanCurrent() ?: return@launch
            // LENGTH_INDEFINITE keeps the banner up until the user taps its action or it is
            // dismissed.
            val snackbar = Snackbar.make(
                binding.root,
                getString(R.string.update_available, newer.build),
                Snackbar.LENGTH_INDEFINITE
            ).setAction(R.string.update_download) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(newer.url)))
            }
            // Float above the FAB when there is one
            binding.root.findViewById<View>(R.id.fab_new)?.let { snackbar.anchorView = it }
            snackbar.show()
        }
    }
}
