package nl.brilara.andamp.pack.common

import nl.brilara.andamp.core.model.LibraryGroup

/**
 * Groups tracks by parent folder: one group per parent, named after its path from its nearest root on; the group id is the
 * full parent path. It is a pure computation over per-track paths.
 */
class TrackFolders private constructor(val folders: List<Folder>) {
    /** The track ids of the folder at [path], or none. */
    fun trackIds(path: String): List<String> = byPath[path]?.trackIds.orEmpty()

    /** One group per folder, with its path, name and track count. */
    fun groups(): List<LibraryGroup> = folders.map { LibraryGroup(it.path, it.name, it.trackIds.size) }

    private val byPath = folders.associateBy { it.path }

    class Folder(val path: String, val name: String, val trackIds: List<String>)

    companion object {
        /**
         * Group a (track id, path) list into folders by parent path. A folder is named after its path from the last segment of
         * its nearest enclosing root in [roots] on. Without roots, the segments all parents share serve as the root.
         */
        fun of(tracks: List<Pair<String, String>>, roots: List<String>? = null): TrackFolders {
            val trackIdsByParent = LinkedHashMap<String, MutableList<String>>()
            for ((id, path) in tracks) {
                // Group by the directory that holds the file.
                val separator = path.lastIndexOfAny(charArrayOf('/', '\\'))
                if (separator > 0) {
                    trackIdsByParent.getOrPut(path.substring(0, separator)) { mutableListOf() }.add(id)
                }
            }

            val rootSegments = roots?.map { segments(it) } ?: listOf(shared(trackIdsByParent.keys.map { segments(it) }))
            val folders = trackIdsByParent.map { (parent, ids) ->
                val parentSegments = segments(parent)
                val nearestRoot = rootSegments.filter { parentSegments.startsWith(it) }.maxByOrNull { it.size }
                val start = (nearestRoot?.let { (it.size - 1).coerceAtLeast(0) } ?: 0)
                val name = parentSegments.drop(start).joinToString("/").ifEmpty { parent }
                Folder(parent, name, ids)
            }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            return TrackFolders(folders)
        }

        private fun segments(path: String): List<String> = path.split(*charArrayOf('/', '\\')).filter { it.isNotEmpty() }

        /** The leading path segments every one of [paths] shares. */
        private fun shared(paths: List<List<String>>): List<String> {
            val first = paths.firstOrNull() ?: return emptyList()
            var shared = 0
            for (i in first.indices) {
                if (paths.any { it.getOrNull(i) != first[i] }) break
                shared = i + 1
            }
            return first.take(shared)
        }

        private fun List<String>.startsWith(prefix: List<String>): Boolean =
            size >= prefix.size && subList(0, prefix.size) == prefix
    }
}
