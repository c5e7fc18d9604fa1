package nl.brilara.andamp.pack.subsonic

import nl.brilara.andamp.core.packapi.PackAnswer
import nl.brilara.andamp.core.packapi.PackQuestion
import org.json.JSONArray
import org.json.JSONObject

/**
 * -1 covers both a missing field and a value that is not a number.
 */
internal fun JSONObject.count(name: String): Int =
    if (has(name)) optInt(name, -1) else -1

/**
 * A null array gives an empty list, and entries that are not objects are dropped.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

internal fun PackQuestion.from(): Int = offset.coerceAtLeast(0)

internal fun PackQuestion.size(): Int = if (limit <= 0) 500 else limit

internal fun <T> List<T>.page(question: PackQuestion, into: (Page<T>) -> PackAnswer): PackAnswer {
    val start = question.from().coerceAtMost(size)
    // Unlike size(), a limit of zero or less takes everything from the offset onward. With 10
    // items, offset 8 and limit 5, this gives items 8–9 and more is false.
    val end = if (question.limit <= 0) size else (start + question.limit).coerceAtMost(size)

    return into(Page(subList(start, end).toList(), more = end < size))
}
