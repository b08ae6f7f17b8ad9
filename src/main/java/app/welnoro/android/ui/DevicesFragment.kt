/*
 * Shows the known-device list from DevicesViewModel and handles renaming and forgetting devices.
 * Observed devices flow into DevicesAdapter and switch the empty placeholder. Tapping a row opens
 * a rename dialog, and its Forget button opens a second confirmation. After confirmation the
 * device is forgotten and a Snackbar offers an undo through restore. The binding exists only
 * between onCreateView and onDestroyView.
 */
package app.welnoro.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import app.welnoro.android.R
import app.welnoro.android.data.db.KnownDevice
import app.welnoro.android.databinding.FragmentDevicesBinding
import app.welnoro.android.viewmodel.DevicesViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

/**
 * Список знакомых устройств. Тап по строке — переименовать (ник)
 * или «забыть»: с возможностью отмены через Снэкбар.
 */
class DevicesFragment : Fragment() {

    private var _binding: FragmentDevicesBinding? = null
    /**
     * Throws NullPointerException if used while no view exists, such as before onCreateView or
     * after onDestroyView.
     */
    private val binding get() = _binding!!

    private val viewModel: DevicesViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentDevicesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }

        val adapter = DevicesAdapter { device -> showRenameDialog(device) }
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        binding.recycler.adapter = adapter

        // Observing with viewLifecycleOwner stops the callback when the view is destroyed, before
        // binding is cleared.
        viewModel.devices.observe(viewLifecycleOwner) { devices ->
            adapter.submitList(devices)
            binding.empty.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun showRenameDialog(device: KnownDevice) {
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.rename_device_hint)
            // The field is prefilled with the nickname, or the device name when the nickname is
            // blank, and the cursor is placed after the text.
            setText(device.nickname.ifBlank { device.name })
            setSelection(text.length)
            // These padding values are raw pixels, not dp, so the visible spacing varies with
            // screen density.
            setPadding(48, 32, 48, 32)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.rename_device_title)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ -> viewModel.rename(device, input.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.forget) { _, _ -> confirmForget(device) }
            .show()
    }

    private fun confirmForget(device: KnownDevice) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(getString(R.string.forget_device_title, device.displayName))
            .setMessage(R.string.forget_device_message)
            .setPositiveButton(R.string.forget) { _, _ ->
                viewModel.forget(device)
                // The view may already be gone when the button fires. In that case the device is
                // still forgotten, but no undo Snackbar appears.
                _binding?.root?.let { view ->
                    Snackbar.make(
                        view,
                        getString(R.string.device_forgotten, device.displayName),
                        Snackbar.LENGTH_LONG,
                    ).setAction(R.string.undo) { viewModel.restore(device) }.show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped here to stop it from
        // holding destroyed views.
        _binding = null
    }
}
