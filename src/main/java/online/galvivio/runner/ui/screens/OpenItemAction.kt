/*
 * Returns a click handler that passes the given item to onOpen.
 */
package online.galvivio.runner.ui.screens

import online.galvivio.runner.net.SearchItem

fun openItem(onOpen: (SearchItem) -> Unit, item: SearchItem): () -> Unit = { onOpen(item) }
