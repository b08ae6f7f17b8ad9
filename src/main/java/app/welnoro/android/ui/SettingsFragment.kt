/*
 * Builds the settings screen, where each row navigates to its own destination and a subtitle
 * summarises its current state. The palette subtitle is filled once from the stored palette. The
 * device and suggestion subtitles follow LiveData from two fragment-scoped view models, and each
 * list size is passed both to pick the plural form and as the number shown. Observers are tied to
 * the view lifecycle, so they stop before the binding is cleared.
 */
package app.welnoro.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import app.welnoro.android.R
import app.welnoro.android.databinding.FragmentSettingsBinding
import app.welnoro.android.util.Palettes
import app.welnoro.android.viewmodel.DevicesViewModel
import app.welnoro.android.viewmodel.SuggestionsViewModel

class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, and reading it outside that window throws
     * a NullPointerException.
     */
    private val binding get() = _binding!!
    /**
     * viewModels() scopes both view models to this fragment, not to the activity.
     */
    private val viewModel: SuggestionsViewModel by viewModels()
    private val devicesViewModel: DevicesViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        binding.rowSuggestions.setOnClickListener {
            findNavController().navigate(R.id.action_settings_to_suggestions)
        }
        binding.rowPalette.setOnClickListener {
            findNavController().navigate(R.id.action_settings_to_palette)
        }
        // Unlike the other subtitles this one is not observed, so a palette change appears here
        // only once the view is created again.
        binding.paletteSubtitle.setText(
            getString(R.string.palette_summary, getString(Palettes.current(requireContext()).label))
        )
        binding.rowDevices.setOnClickListener {
            findNavController().navigate(R.id.action_settings_to_devices)
        }
        // Refresh the summary line whenever the list changes.
        devicesViewModel.devices.observe(viewLifecycleOwner) { devices ->
            binding.devicesSubtitle.setText(
                getString(R.string.devices_summary,
                    resources.getQuantityString(R.plurals.device_count, devices.size, devices.size))
            )
        }

        // The summary line shows a live count.
        viewModel.all.observe(viewLifecycleOwner) { all ->
            binding.suggestionsSubtitle.setText(
                getString(R.string.suggestions_summary,
                    resources.getQuantityString(R.plurals.suggestion_count, all.size, all.size))
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view tree, which this fragment instance can outlive while on the back stack.
        _binding = null
    }
}
