/*
 * Shows one list's items and turns each user action into a call on ItemsViewModel, which holds the
 * data. The fragment itself keeps only the binding, the adapter, the last known devices and any
 * open progress dialog. Observers registered in onViewCreated push rows, the total, suggestions
 * and the mirror flag into the views. They also turn one-shot values (an export uri, a finished or
 * failed send) into a chooser, snackbar or dialog, then ask the view model to clear them. Sending
 * over Wi-Fi goes from the share picker either to a known device or through the camera permission,
 * a QR scan and Pairing.parse to viewModel.sendTo.
 */
package app.welnoro.android.ui

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import app.welnoro.android.R
import app.welnoro.android.data.db.KnownDevice
import app.welnoro.android.data.db.ShoppingItem
import app.welnoro.android.databinding.DialogEditItemBinding
import app.welnoro.android.databinding.FragmentItemsBinding
import app.welnoro.android.share.Pairing
import app.welnoro.android.util.Money
import app.welnoro.android.util.ShareSummary
import app.welnoro.android.viewmodel.ItemsViewModel
import app.welnoro.android.viewmodel.ItemsViewModel.SendState
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * One list's items: add (with suggestions), tick, edit, step quantity, swipe to delete, bulk
 * actions, the mirror switch, and sharing as a file or over Wi-Fi.
 */
class ItemsFragment : Fragment() {

    /**
     * Set to null in onDestroyView, so the fragment, which can outlive its view, does not keep the
     * old view tree.
     */
    private var _binding: FragmentItemsBinding? = null
    /** Valid only between onCreateView and onDestroyView. */
    private val binding get() = _binding!!

    // Arguments are set by ListsFragment.open.
    private val viewModel: ItemsViewModel by viewModels {
        // viewModels is lazy, so this factory runs on first access, after the arguments exist; the
        // listId argument chooses the list the view model serves.
        ItemsViewModel.Factory(requireActivity().application, requireArguments().getLong("listId"))
    }
    /**
     * Assigned in onViewCreated before attachSwipeToDelete and the items observer, both of which
     * use it.
     */
    private lateinit var adapter: ItemsAdapter
    /**
     * Last value seen from knownDevices, so showSharePicker can build its menu at once; empty
     * until that observer first fires.
     */
    private var devices: List<KnownDevice> = emptyList()
    /**
     * The dialog shown while a send runs, or null; the null check in the send observer keeps
     * repeated Sending updates from stacking dialogs.
     */
    private var progress: Dialog? = null

    // Launchers are registered at construction, as the Activity Result API requires.
    private val scan = registerForActivityResult(ScanContract()) { result ->
        // Null contents means the scan was cancelled.
        val contents = result.contents ?: return@registerForActivityResult
        val pairing = Pairing.parse(contents)
        // An unreadable code gives null and only a snackbar; a parsed pairing starts the send.
        if (pairing == null) snack(getString(R.string.scan_bad_code)).show() else viewModel.sendTo(pairing)
    }

    /**
     * Receives the answer to the system camera prompt launched from scanWithPermission; a grant
     * goes straight to the scanner.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startScan() else showCameraDenied()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentItemsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.title = requireArguments().getString("listName")
        binding.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        binding.toolbar.inflateMenu(R.menu.items_menu)
        // Handled ids fall through to true, which consumes the click; any other id returns false
        // from the lambda.
        binding.toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_share -> showSharePicker()
                // Only asks the view model; the resulting file uri comes back through the
                // exportFile observer.
                R.id.action_export -> viewModel.exportToFile()
                R.id.action_clear_ticked -> clearTicked()
                R.id.action_untick_all -> viewModel.untickAll()
                else -> return@setOnMenuItemClickListener false
            }
            true
        }

        // Row callbacks: tick toggles and quantity steps go to the view model by method reference,
        // and a tap opens showEditDialog.
        adapter = ItemsAdapter(viewModel::toggleChecked, ::showEditDialog, viewModel::changeQuantity)
        binding.recycler.adapter = adapter
        attachSwipeToDelete()

        binding.btnAdd.setOnClickListener { add() }
        // Picking a suggestion fills in its last cost and quantity.
        binding.inputName.setOnItemClickListener { parent, _, position, _ ->
            viewModel.suggestions.value?.find { it.name == parent.getItemAtPosition(position) }?.let {
                // Fields are filled only when the picked text matches a suggestion by name; if two
                // share a name, find takes the first.
                binding.inputCost.setText(Money.plain(it.approxCostPence))
                binding.inputQty.setText(it.quantity.toString())
            }
        }
        // Only a change that differs from the stored value is written, so setting the switch from
        // observed data does not write it back.
        binding.mirrorToggle.setOnCheckedChangeListener { _, on ->
            if (on != (viewModel.listRow.value?.mirror == true)) viewModel.setMirror(on)
        }

        // A null row shows the switch off; the equality check in its listener keeps this
        // assignment from writing back.
        viewModel.listRow.observe(viewLifecycleOwner) { binding.mirrorToggle.isChecked = it?.mirror == true }
        viewModel.items.observe(viewLifecycleOwner) { items ->
            adapter.submitList(items)
            binding.empty.isVisible = items.isEmpty()
            // The total counts every row, ticked or not: 150p × 2 plus 99p × 1 gives 399p, which
            // goes to Money.format.
            binding.subtitle.text = getString(
                R.string.items_total, Money.format(items.sumOf { it.approxCostPence * it.quantity })
            )
        }
        // The dropdown holds names only; cost and quantity are looked up again from the
        // suggestions when one is picked.
        viewModel.suggestions.observe(viewLifecycleOwner) { list ->
            binding.inputName.setAdapter(
                ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, list.map { it.name })
            )
        }
        // Only stored; nothing is redrawn until the share picker is next opened.
        viewModel.knownDevices.observe(viewLifecycleOwner) { devices = it }
        viewModel.exportFile.observe(viewLifecycleOwner) { uri ->
            uri ?: return@observe
            // A null uri means there is nothing to share; after launching the chooser,
            // clearExportFile is called so the same uri is handled once.
            val send = Intent(Intent.ACTION_SEND).setType("application/json")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, getString(R.string.share_chooser_title)))
            viewModel.clearExportFile()
        }
        viewModel.send.observe(viewLifecycleOwner) { state ->
            if (state != SendState.Sending) dismissProgress()
            when (state) {
                // Not cancelable, so the user waits for Done or Failed.
                SendState.Sending -> if (progress == null) progress = MaterialAlertDialogBuilder(requireContext())
                    .setView(R.layout.dialog_progress)
                    .setCancelable(false)
                    .show()
                is SendState.Done -> {
                    snack(ShareSummary.forSender(requireContext(), state.result)).show()
                    // clearSend follows showing the result, here and for Failed, so each outcome
                    // is handled once.
                    viewModel.clearSend()
                }
                is SendState.Failed -> {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.send_failed_title)
                        .setMessage(state.message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                    viewModel.clearSend()
                }
                SendState.Idle -> {}
            }
        }
    }

    /**
     * Returns the Snackbar before it is shown, so callers can add an Undo action first.
     */
    private fun snack(text: String) = Snackbar.make(binding.root, text, Snackbar.LENGTH_LONG)

    private fun badCost() = Toast.makeText(requireContext(), R.string.bad_cost, Toast.LENGTH_SHORT).show()

    /**
     * With no dialog open this only resets to null; the reset lets the next Sending open a new
     * dialog.
     */
    private fun dismissProgress() {
        progress?.dismiss()
        progress = null
    }

    /** A false result with a non-blank name means the cost could not be read. */
    private fun add() {
        val name = binding.inputName.text.toString()
        // Fields are cleared only on success, so a rejected entry stays for correction; a blank
        // name fails without a toast.
        if (viewModel.addItem(name, binding.inputCost.text.toString(), binding.inputQty.text.toString())) {
            binding.inputName.text.clear()
            binding.inputCost.text.clear()
            binding.inputQty.text.clear()
        } else if (name.isNotBlank()) badCost()
    }

    private fun showEditDialog(item: ShoppingItem) {
        val b = DialogEditItemBinding.inflate(layoutInflater)
        b.editName.setText(item.name)
        b.editCost.setText(Money.plain(item.approxCostPence))
        b.editQty.setText(item.quantity.toString())
        // On Save, an unreadable cost shows the toast and leaves the item as it was; quantity text
        // such as "0" or "-3" becomes 1, and so does text that is not a number.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.edit_item_title)
            .setView(b.root)
            .setPositiveButton(R.string.save) { _, _ ->
                val pence = Money.parse(b.editCost.text.toString()) ?: return@setPositiveButton badCost()
                // A blank name keeps the old one; quantity follows addItem's rule.
                viewModel.updateItem(
                    item.copy(
                        name = b.editName.text.toString().trim().ifBlank { item.name },
                        approxCostPence = pence,
                        quantity = b.editQty.text.toString().trim().toIntOrNull()?.coerceAtLeast(1) ?: 1,
                    )
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The swiped row is read from the adapter before it is deleted, and that same object is handed
     * to restoreItem by Undo.
     */
    private fun attachSwipeToDelete() = binding.recycler.onSwipedAway { position ->
        val item = adapter.itemAt(position)
        viewModel.deleteItem(item)
        snack(getString(R.string.item_removed, item.name))
            .setAction(R.string.undo) { viewModel.restoreItem(item) }
            .show()
    }

    private fun clearTicked() {
        // Uses the ticked rows as last observed; the same list goes to clearTicked and is kept for
        // Undo, so Undo restores exactly those rows.
        val ticked = viewModel.items.value.orEmpty().filter { it.checked }
        if (ticked.isEmpty()) return snack(getString(R.string.nothing_ticked)).show()
        viewModel.clearTicked(ticked)
        snack(getString(R.string.cleared_ticked, ticked.size))
            .setAction(R.string.undo) { viewModel.restoreItems(ticked) }
            .show()
    }

    /** Paired devices first, then "scan a new device" and "rename devices". */
    private fun showSharePicker() {
        // Captured once, so the indices below refer to the list the menu was built from, even if
        // the observer replaces devices while it is open.
        val list = devices
        val names = list.map { it.displayName } + getString(R.string.scan_new_device) + getString(R.string.rename_devices)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.send_to_device)
            .setItems(names.toTypedArray()) { _, which ->
                when (which) {
                    in list.indices -> viewModel.sendToKnownDevice(list[which])
                    // With two devices, which 0 and 1 send to them, 2 (list.size) scans and 3
                    // renames; with none, 0 scans and 1 renames.
                    list.size -> scanWithPermission()
                    else -> pickDeviceToRename(list)
                }
            }
            .show()
    }

    /**
     * Takes the captured list, so the picked index matches the names shown.
     */
    private fun pickDeviceToRename(list: List<KnownDevice>) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.rename_device_pick_title)
            .setItems(list.map { it.displayName }.toTypedArray()) { _, which -> showRenameDialog(list[which]) }
            .show()
    }

    /**
     * Starts with the current name; whatever text is entered on Save goes to renameDevice.
     */
    private fun showRenameDialog(device: KnownDevice) {
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.rename_device_hint)
            setText(device.displayName)
            // setPadding takes raw pixels, not dp.
            setPadding(48, 32, 48, 32)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.rename_device_title)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ -> viewModel.renameDevice(device, input.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun scanWithPermission() {
        val camera = Manifest.permission.CAMERA
        when {
            // Already granted scans at once; after an earlier refusal the rationale shows first;
            // otherwise, including the very first request, the system prompt opens directly.
            ContextCompat.checkSelfPermission(requireContext(), camera) == PackageManager.PERMISSION_GRANTED -> startScan()
            shouldShowRequestPermissionRationale(camera) -> MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.camera_needed_title)
                .setMessage(R.string.camera_needed_message)
                .setPositiveButton(R.string.continue_label) { _, _ -> cameraPermission.launch(camera) }
                .setNegativeButton(R.string.cancel, null)
                .show()
            else -> cameraPermission.launch(camera)
        }
    }

    /**
     * QR codes only, with the beep off; the result arrives in the scan launcher.
     */
    private fun startScan() = scan.launch(
        ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(getString(R.string.scan_prompt))
            .setBeepEnabled(false)
    )

    /** After a refusal the permission can only be granted from the app's system settings. */
    private fun showCameraDenied() {
        // The settings intent names this app by a package: uri, which opens its details page.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.camera_needed_title)
            .setMessage(R.string.camera_denied_message)
            .setPositiveButton(R.string.open_settings) { _, _ ->
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().packageName, null))
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The dialog belongs to this view's window; a new view shows it again while still sending.
        dismissProgress()
        // Set after dismissProgress; any later access through binding throws.
        _binding = null
    }
}
