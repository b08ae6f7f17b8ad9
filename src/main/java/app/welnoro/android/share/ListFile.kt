package app.welnoro.android.share

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.serialization.json.Json

/** A shared list as a JSON file: written to cacheDir/shared/ for the share sheet, and read back on import. */
object ListFile {

    /** Writes [list] and returns its FileProvider uri. */
    fun write(context: Context, list: SharedList): Uri {
        val dir = File(context.cacheDir, "shared").apply { mkdirs() }
        val file = File(dir, list.name.replace(Regex("[^\\w -]"), "_").ifBlank { "list" } + ".json")
        file.writeText(Json.encodeToString(list))
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /** Throws when [uri] can't be read or isn't a shared list. */
    fun read(context: Context, uri: Uri): SharedList =
        Json.decodeFromString(context.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
}
