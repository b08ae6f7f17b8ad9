/*
 * Lists every Palette value, with the current one passed to PaletteAdapter. A pick is saved
 * through Palettes.set and then the activity is recreated, so the new palette shows only after
 * that restart.
 */
package app.welnoro.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.welnoro.android.databinding.FragmentPaletteBinding
import app.welnoro.android.util.Palette
import app.welnoro.android.util.Palettes

/** Picks a palette; it is saved and the activity recreated to show it. */
class PaletteFragment : Fragment() {

    private var _binding: FragmentPaletteBinding? = null
    /** Valid only between onCreateView and onDestroyView. */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentPaletteBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        // Saving comes before recreate, so the choice is stored before the activity and this
        // fragment are rebuilt.
        binding.recycler.adapter = PaletteAdapter(Palette.values().toList(), Palettes.current(requireContext())) {
            Palettes.set(requireContext(), it)
            requireActivity().recreate()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
