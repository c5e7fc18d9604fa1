/*
 * Holds one slice of a list and whether more items follow it.
 */
package nl.brilara.andamp.pack.subsonic

internal class Page<T>(val items: List<T>, val more: Boolean)
