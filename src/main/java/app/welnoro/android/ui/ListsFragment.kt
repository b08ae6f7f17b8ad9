/*
 * Shows the user's lists in a RecyclerView fed by the view model's summaries LiveData, sending
 * taps to the items screen and long presses to a rename, duplicate or delete menu. New lists come
 * from the floating button's name dialog, and the toolbar leads to the receive and settings
 * screens. Every change goes through ListsViewModel, and the fragment only redraws what summaries
 * emits. The binding exists only between onCreateView and onDestroyView, so callbacks that can
 * arrive later read _binding and skip their work when it is null.
 */
package app.welnoro.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import app.welnoro.android.R
import app.welnoro.android.data.db.ListSummary
import app.welnoro.android.databinding.FragmentListsBinding
import app.welnoro.android.viewmodel.ListsViewModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

class ListsFragment : Fragment() {

    private var _binding: FragmentListsBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding, so use it only while the view exists.
     */
    private val binding get() = _binding!!

    private val viewModel: ListsViewModel by viewModels()
    private lateinit var adapter: ListsAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentListsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Built again on each onViewCreated, so a recreated view never keeps an adapter tied to an
        // old RecyclerView.
        adapter = ListsAdapter(
            onClick = { open(it) },
            onLongClick = { showListMenu(it) },
        )
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        binding.recycler.adapter = adapter

        binding.fabNew.setOnClickListener { showCreateDialog() }

        // The Receive item may use an action view, which needs its own click listener.
        binding.toolbar.inflateMenu(R.menu.lists_menu)
        // Both this listener and the menu listener below use the same navigation action, so
        // Receive leads to the same place whether or not the action view is shown.
        binding.toolbar.menu.findItem(R.id.action_receive).actionView?.setOnClickListener {
            findNavController().navigate(R.id.action_lists_to_receive)
        }
        binding.toolbar.setOnMenuItemClickListener {
            // Returning false for unknown ids leaves those items to other handlers; handled ids
            // fall through to true.
            when (it.itemId) {
                R.id.action_receive -> findNavController().navigate(R.id.action_lists_to_receive)
                R.id.action_settings -> findNavController().navigate(R.id.action_lists_to_settings)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so binding
        // is never touched after it is cleared; an empty result, such as zero lists, shows the
        // empty placeholder instead.
        viewModel.summaries.observe(viewLifecycleOwner) { lists ->
            adapter.submitList(lists)
            binding.empty.isVisible = lists.isEmpty()
        }
    }

    private fun open(summary: ListSummary) {
        // The destination must read the same "listId" and "listName" argument keys.
        findNavController().navigate(
            R.id.action_lists_to_items,
            bundleOf("listId" to summary.id, "listName" to summary.name),
        )
    }

    private fun showCreateDialog() {
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.list_name_hint)
            // setPadding takes raw pixels, not dp, so the inset changes with screen density.
            setPadding(48, 32, 48, 32)
        }
        // The typed text goes to createList unchanged; this dialog does no trimming and no empty
        // check.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.new_list)
            .setView(input)
            .setPositiveButton(R.string.create) { _, _ ->
                viewModel.createList(input.text.toString())
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showListMenu(summary: ListSummary) {
        val options = arrayOf(
            getString(R.string.rename),
            getString(R.string.duplicate),
            getString(R.string.delete),
        )
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(summary.name)
            .setItems(options) { _, which ->
                when (which) {
                    // These indexes follow the order of options above, so reorder both together.
                    0 -> showRenameDialog(summary)
                    1 -> viewModel.duplicateList(summary.id)
                    2 -> confirmDelete(summary)
                }
            }
            .show()
    }

    private fun showRenameDialog(summary: ListSummary) {
        val input = EditText(requireContext()).apply {
            // Prefilled with the current name so the user edits it rather than retyping it.
            setText(summary.name)
            setPadding(48, 32, 48, 32)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.rename)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                viewModel.renameList(summary.id, input.text.toString())
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * deleteList hands back a snapshot that Undo passes to restoreList. Because that callback may
     * run after the view is gone, the Snackbar is shown only while _binding is non-null. It is
     * anchored to fabNew so it sits above the button.
     */
    private fun confirmDelete(summary: ListSummary) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.delete_list_title)
            .setMessage(getString(R.string.delete_list_message, summary.name))
            .setPositiveButton(R.string.delete) { _, _ ->
                viewModel.deleteList(summary.id) { snapshot ->
                    _binding?.let { b ->
                        Snackbar.make(b.root, getString(R.string.list_deleted, summary.name), Snackbar.LENGTH_LONG)
                            .setAnchorView(b.fabNew)
                            .setAction(R.string.undo) { viewModel.restoreList(snapshot) }
                            .show()
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference lets the old view hierarchy be collected while the fragment
        // itself lives on.
        _binding = null
    }
}
