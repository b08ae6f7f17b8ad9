/*
 * Shows receive mode from ReceiveViewModel's state. While Ready, the pairing is drawn as a QR code
 * with its token as text; in other states a status line says why not. The view model is started in
 * onStart and stopped in onStop. Each merge result that arrives is summarised in a card and then
 * consumed, so it shows once.
 */
package app.welnoro.android.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import app.welnoro.android.R
import app.welnoro.android.databinding.FragmentReceiveBinding
import app.welnoro.android.util.ShareSummary
import app.welnoro.android.viewmodel.ReceiveViewModel
import app.welnoro.android.viewmodel.ReceiveViewModel.State
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Receive mode: shows the pairing QR code and code while on screen, and what arrived. */
class ReceiveFragment : Fragment() {

    private var _binding: FragmentReceiveBinding? = null
    /** Valid only between onCreateView and onDestroyView. */
    private val binding get() = _binding!!

    private val viewModel: ReceiveViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentReceiveBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }

        viewModel.state.observe(viewLifecycleOwner) { state ->
            val ready = state is State.Ready
            binding.status.isVisible = !ready
            // Ready shows these views and hides the status line; every other state does the
            // reverse, so the two groups never show together.
            for (v in listOf(binding.qr, binding.code, binding.instruction, binding.waiting, binding.pairedHint)) {
                v.isVisible = ready
            }
            when (state) {
                is State.Ready -> {
                    // The QR code holds the whole pairing uri, while the text shows only the
                    // token.
                    binding.qr.setImageBitmap(qrBitmap(state.pairing.toUri()))
                    binding.code.text = state.pairing.token
                }
                State.NoWifi -> binding.status.setText(R.string.receive_no_wifi)
                is State.Error -> binding.status.text = state.message
                else -> binding.status.setText(R.string.receive_starting)
            }
        }
        // The card stays visible with the latest summary; consumeMerge after display keeps a
        // re-fired observer from showing the same result again.
        viewModel.merge.observe(viewLifecycleOwner) { result ->
            result ?: return@observe
            binding.resultCard.isVisible = true
            binding.result.text = ShareSummary.forReceiver(requireContext(), result)
            binding.waiting.setText(R.string.receive_waiting_more)
            viewModel.consumeMerge()
        }
    }

    // The server runs only while the screen is shown.
    override fun onStart() {
        super.onStart()
        viewModel.start()
    }

    override fun onStop() {
        super.onStop()
        viewModel.stop()
    }

    private fun qrBitmap(text: String, size: Int = 512): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Fills row by row: index i is column i % size and row i / size, so with size 512 index
        // 513 is x=1, y=1; set modules are black and the rest white.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
