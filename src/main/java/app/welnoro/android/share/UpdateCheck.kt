package app.welnoro.android.share

import app.welnoro.android.BuildConfig
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Asks the beta feed ({"build": N, "url": "..."}) whether a newer build than this one is out. */
object UpdateCheck {

    @Serializable
    data class Update(val build: Int, val url: String)

    /** The feed's address; -Dwelnoro.updateFeed overrides it (tests point it at loopback). */
    var feedUrl: String = System.getProperty("welnoro.updateFeed") ?: "https://welnoro.example/beta/latest.json"

    private val json = Json { ignoreUnknownKeys = true }

    /** The feed's build when newer than [BuildConfig.BETA_BUILD]; null otherwise or when the feed can't be read. */
    suspend fun latestNewerThanCurrent(): Update? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL(feedUrl).openConnection().apply { connectTimeout = 5000; readTimeout = 5000 }
            json.decodeFromString<Update>(conn.getInputStream().use { it.reader().readText() })
        }.getOrNull()?.takeIf { it.build > BuildConfig.BETA_BUILD }
    }
}
