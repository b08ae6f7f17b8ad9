package app.welnoro.android.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.welnoro.android.R
import app.welnoro.android.data.db.ItemHistory
import app.welnoro.android.databinding.FragmentSuggestionsBinding
import app.welnoro.android.util.Money
import app.welnoro.android.viewmodel.SuggestionsViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

/**
 * Screen listing the item history used for suggestions.
 *
 * The adapter's callback opens an edit dialog (name, price, quantity), swiping a row deletes it,
 * and the overflow menu adds a new entry or clears everything. A filter field narrows the list by
 * name. Deletions can be undone from a snackbar.
 */
class SuggestionsFragment : Fragment() {

    private var _binding: FragmentSuggestionsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window this throws.
     */
    private val binding get() = _binding!!

    private val viewModel: SuggestionsViewModel by viewModels()
    private lateinit var adapter: SuggestionsAdapter

    /**
     * Latest unfiltered list; render() filters from this, and Clear snapshots it.
     */
    private var all: List<ItemHistory> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSuggestionsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }
        binding.toolbar.inflateMenu(R.menu.suggestions_menu)
        binding.toolbar.overflowIcon?.setTint(ContextCompat.getColor(requireContext(), R.color.on_primary))
        binding.toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_add_suggestion -> {
                    showEditDialog(null)
                    true
                }
                R.id.action_clear_suggestions -> {
                    confirmClear()
                    true
                }
                else -> false
            }
        }

        adapter = SuggestionsAdapter { showEditDialog(it) }
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        binding.recycler.adapter = adapter
        attachSwipeToDelete()

        binding.filter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(seq: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(seq: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) = render()
        })

        // Tied to the view lifecycle so the observer goes away with the view and is added again
        // for a new one.
        viewModel.all.observe(viewLifecycleOwner) { list ->
            all = list
            render()
        }
    }

    /** Applies the name filter on top of the full list and refreshes the empty state. */
    private fun render() {
        val query = binding.filter.text.toString().trim()
        // Case-insensitive substring match on the trimmed query, so "MILK" matches "Semi-skimmed
        // milk"; an all-space query shows everything.
        val shown = if (query.isEmpty()) all
        else all.filter { it.name.contains(query, ignoreCase = true) }
        adapter.submitList(shown)
        // The empty state is about the whole set, not the filter.
        binding.empty.visibility = if (all.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Edit dialog, also used to add a fresh entry (entry == null).
     * The neutral "Delete" only appears when editing an existing entry.
     */
    private fun showEditDialog(entry: ItemHistory?) {
        // No parent here; the dialog provides the container.
        val view = layoutInflater.inflate(R.layout.dialog_edit_item, null)
        val nameField = view.findViewById<EditText>(R.id.edit_name)
        val costField = view.findViewById<EditText>(R.id.edit_cost)
        val qtyField = view.findViewById<EditText>(R.id.edit_qty)
        if (entry != null) {
            nameField.setText(entry.name)
            costField.setText(Money.plain(entry.approxCostPence))
            qtyField.setText(entry.quantity.toString())
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (entry == null) R.string.suggestion_add_title else R.string.suggestion_edit_title)
            .setView(view)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = nameField.text.toString().trim()
                // The dialog closes on any button press, so a blank name saves nothing.
                if (name.isBlank()) return@setPositiveButton
                val cost = Money.parse(costField.text.toString())
                if (cost == null) {
                    Toast.makeText(requireContext(), R.string.bad_cost, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Empty, non-numeric or out-of-Int input becomes 1, and so do zero and negatives:
                // "0" gives 1, "4" gives 4.
                val qty = qtyField.text.toString().toIntOrNull()?.coerceAtLeast(1) ?: 1
                // A null entry means a new item; otherwise the existing entry is passed along for
                // the update.
                viewModel.save(entry, name, cost, qty)
            }
            .setNegativeButton(R.string.cancel, null)

        if (entry != null) {
            dialog.setNeutralButton(R.string.delete) { _, _ -> deleteWithUndo(entry) }
        }
        dialog.show()
    }

    /** Deletes one entry but offers an undo right after. */
    private fun deleteWithUndo(entry: ItemHistory) {
        viewModel.delete(entry)
        Snackbar.make(binding.root, getString(R.string.suggestion_removed, entry.name), Snackbar.LENGTH_LONG)
            .setAction(R.string.undo) { viewModel.restore(listOf(entry)) }
            .show()
    }

    /** Asks to wipe the whole history, then offers an undo of the wipe. */
    private fun confirmClear() {
        // Captured before the dialog opens, so undo restores the list as it was when Clear was
        // tapped. With nothing to clear, no dialog is shown.
        val snapshot = all
        if (snapshot.isEmpty()) return

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.suggestions_clear_title)
            .setMessage(R.string.suggestions_clear_message)
            .setPositiveButton(R.string.delete) { _, _ ->
                viewModel.clearAll()
                Snackbar.make(binding.root, getString(R.string.suggestions_cleared, snapshot.size), Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo) { viewModel.restore(snapshot) }
                    .show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Swipe an entry left or right to remove it (with undo). */
    private fun attachSwipeToDelete() = binding.recycler.onSwipedAway { position ->
        deleteWithUndo(adapter.entryAt(position))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is gone but the fragment may live on, so the binding is dropped here; any later
        // access through binding throws.
        _binding = null
    }
}

/** Hands the adapter position of a row swiped left or right to [onSwiped]. */
internal fun RecyclerView.onSwipedAway(onSwiped: (position: Int) -> Unit) {
    // No drag directions, only horizontal swipes; onMove therefore never reorders.
    val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
        override fun onMove(r: RecyclerView, vh: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder) = false
        override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
            val position = vh.bindingAdapterPosition
            // The holder can already be detached from the adapter mid-swipe, and then has no
            // position to look up.
            if (position == RecyclerView.NO_POSITION) return
            onSwiped(position)
        }
    }
    ItemTouchHelper(callback).attachToRecyclerView(this)
}
