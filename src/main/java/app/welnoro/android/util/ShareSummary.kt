package app.welnoro.android.util

import android.content.Context

import app.welnoro.android.R
import app.welnoro.android.share.MergeResult

/**
 * Builds the human result line shown after a share merge, for both the sender and
 * the receiver.
 */
object ShareSummary {

    /** Sender-side result line; without changes it only names the list. */
    fun forSender(context: Context, r: MergeResult): String = if (!r.anyChange) {
        context.getString(R.string.send_done_nochange, r.listName)
    } else {
        context.getString(R.string.send_done, r.listName, clauses(context, r))
    }

    /** Receiver-side result line; without changes it only names the list. */
    fun forReceiver(context: Context, r: MergeResult): String = if (!r.anyChange) {
        context.getString(R.string.receive_result_nochange, r.listName)
    } else {
        context.getString(R.string.receive_result, r.listName, clauses(context, r))
    }

    /** "3 added", "3 added and 1 ticked", "3 added, 1 removed and 1 ticked" — joined naturally. */
    private fun clauses(context: Context, r: MergeResult): String {
        // Clauses always appear in the order added, removed, ticked. Only the added count goes
        // through Plurals; the other two pass the bare number.
        val parts = buildList {
            if (r.added > 0) add(context.getString(R.string.clause_added, Plurals.items(context, r.added)))
            if (r.removed > 0) add(context.getString(R.string.clause_removed, r.removed))
            // The updated count is reported as "ticked".
            if (r.updated > 0) add(context.getString(R.string.clause_ticked, r.updated))
        }
        // Three clauses give "3 added, 1 removed and 1 ticked", with no comma before "and".
        return when (parts.size) {
            1 -> parts[0]
            2 -> "${parts[0]} and ${parts[1]}"
            else -> parts.dropLast(1).joinToString(", ") + " and " + parts.last()
        }
    }
}
