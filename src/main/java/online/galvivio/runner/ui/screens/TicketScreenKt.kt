/*
 * Keeps the state of a ticket-entry form for cheese and floor choices, their discount overrides
 * and a markup price field. The one-line accessors read or write Compose state holders, and the
 * handlers below use them. The two initializers fill the markup text from the per-ticket price,
 * leaving it empty when the price sits on a preset. The two selection handlers store the choice,
 * drop an override equal to the item's own pct, and clear the markup text. onConfirm passes the
 * price, with the markup factor taken back off on later tickets, to a callback along with the
 * selections.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import online.galvivio.runner.data.Cheese
import online.galvivio.runner.data.Floor
import online.galvivio.runner.data.ticketCheeses
import kotlin.math.abs

// ── Input readers/writers ─────────────────────────────────────────────────────
private fun readInt(state: MutableState<Int>): Int = state.value
/**
 * Each accessor here only reads or writes the holder's value, so the suffixed variants behave the
 * same way as the unsuffixed ones.
 */
private fun writeInt(state: MutableState<Int>, v: Int) { state.value = v }
private fun readDoubleA(state: MutableState<Double?>): Double? = state.value
private fun readDoubleB(state: MutableState<Double?>): Double? = state.value
private fun readDoubleC(state: MutableState<Double?>): Double? = state.value
private fun readDouble(state: MutableDoubleState): Double = state.doubleValue
private fun readIntState(state: MutableIntState): Int = state.intValue
private fun readTriple(state: MutableState<Triple<String, Int, String>?>): Triple<String, Int, String>? = state.value
private fun readIntegerA(state: MutableState<Int?>): Int? = state.value
private fun readIntegerB(state: MutableState<Int?>): Int? = state.value
private fun readStringB(state: MutableState<String>): String = state.value
private fun readStringC(state: MutableState<String>): String = state.value
/**
 * This is the only internal accessor, so code elsewhere in the module can call it; the rest are
 * private to this file.
 */
internal fun readString(state: MutableState<String>): String = state.value
private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value
private fun writeBoolean(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readBooleanB(state: MutableState<Boolean>): Boolean = state.value
private fun writeBooleanB(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readCheese(state: MutableState<Cheese>): Cheese = state.value
private fun readFloor(state: MutableState<Floor>): Floor = state.value
private fun writeCheese(state: MutableState<Cheese>, v: Cheese) { state.value = v }
private fun writeFloor(state: MutableState<Floor>, v: Floor) { state.value = v }
private fun writeIntegerA(state: MutableState<Int?>, v: Int?) { state.value = v }
private fun writeIntegerB(state: MutableState<Int?>, v: Int?) { state.value = v }
private fun writeStringB(state: MutableState<String>, v: String) { state.value = v }
private fun writeStringC(state: MutableState<String>, v: String) { state.value = v }

// Returns the first preset within 0.0001 of the value, or the value itself.
private fun snapToValue(presets: List<Double>, value: Double): Double =
    presets.firstOrNull { abs(it - value) < 0.0001 } ?: value

// ── State initializers / updaters ──────────────────────────────────────────────
private fun setInitialState(
    presets: List<Double>,
    isFirstTicket: Boolean,
    markupFactor: Double?,
    startupDone: MutableState<Boolean>,
    markupEdited: MutableState<Boolean>,
    pricePerTicketVal: MutableDoubleState,
    markupInput: MutableState<String>
) {
    // Both flags are set unconditionally, so once this runs, updateIfNotSet does nothing when
    // given the same flag until something resets it to false.
    writeBoolean(startupDone, true)
    writeBooleanB(markupEdited, true)
    // Empty means the price lies within 0.0001 of a preset, for example 2.00005 against preset
    // 2.0; otherwise price 2.5 with factor 1.2 on a later ticket gives "3.00".
    markupInput.value = if (snapToValue(presets, pricePerTicketVal.doubleValue) in presets)
        ""
    else
        "%.2f".format(pricePerTicketVal.doubleValue * (if (isFirstTicket || markupFactor == null) 1.0 else markupFactor))
}

private fun updateIfNotSet(
    presets: List<Double>,
    isFirstTicket: Boolean,
    markupFactor: Double?,
    updateMarkup: MutableState<Boolean>,
    pricePerTicketVal: MutableDoubleState,
    markupInput: MutableState<String>
) {
    // The flag makes this run once: it is set before the text is written, and later calls are
    // no-ops while it stays true.
    if (!readBoolean(updateMarkup)) {
        writeBoolean(updateMarkup, true)
        markupInput.value = if (snapToValue(presets, pricePerTicketVal.doubleValue) in presets)
            ""
            else
                "%.2f".format(
                    pricePerTicketVal.doubleValue * (if (isFirstTicket || markupFactor == null) 1.0 else markupFactor)
                )
    }
}

private fun onCheeseSelected(
    presets: List<Int>,
    selectedCheese: MutableState<Cheese>,
    discount: MutableState<Int?>,
    markupInput: MutableState<String>,
    c: Cheese
) {
    writeCheese(selectedCheese, c)
    // indexOf gives -1 for a cheese missing from ticketCheeses, which falls back to c.pct and so
    // stores no override.
    val originalIdx = ticketCheeses.indexOf(c)
    val defaultDiscount = if (originalIdx >= 0 && originalIdx < presets.size) {
        presets[originalIdx]
    } else {
        c.pct
    }
    // Null means "use the cheese's own pct". For example, with presets [10, 15, 25], index 2 and
    // c.pct 20, the stored override is 25.
    writeIntegerA(discount, if (defaultDiscount == c.pct) null else defaultDiscount)
    writeStringB(markupInput, "")
}

private fun onFloorSelected(
    presets: List<Int?>,
    selectedFloor: MutableState<Floor>,
    floorDiscount: MutableState<Int?>,
    markupInput: MutableState<String>,
    f: Floor
) {
    writeFloor(selectedFloor, f)
    // Presets start at the second floor entry; out-of-range floors fall back to f.pct
    val originalIdx = Floor.entries.indexOf(f) - 1
    // A floor with null pct never gets an override, whatever the presets hold.
    val defaultDiscount = if (f.pct == null) null else if (originalIdx >= 0 && originalIdx < presets.size) {
        presets[originalIdx]
    } else {
        f.pct
    }
    // For example, a floor at entry 3 reads presets[2]; the first entry maps to -1, takes f.pct
    // and stores null.
    writeIntegerB(floorDiscount, if (defaultDiscount == null || defaultDiscount == f.pct) null else defaultDiscount)
    writeStringC(markupInput, "")
}

private fun onConfirm(
    isFirstTicket: Boolean,
    onConfirm: (Double, Cheese, Floor, Int?, Int?) -> Unit,
    markupFactor: MutableState<Double?>,
    pricePerTicketVal: MutableDoubleState,
    selectedCheese: MutableState<Cheese>,
    selectedFloor: MutableState<Floor>,
    discount: MutableState<Int?>,
    floorDiscount: MutableState<Int?>
) {
    // The factor is taken back off only where the display applied it: on later tickets.
    if (!isFirstTicket) {
        val factor = readDoubleA(markupFactor)
        // A null, zero or negative factor is not divided by, so the stored price goes out
        // unchanged.
        if (factor == null || factor <= 0.0) {
            onConfirm(
                readDouble(pricePerTicketVal),
                readCheese(selectedCheese),
                readFloor(selectedFloor),
                readIntegerA(discount),
                readIntegerB(floorDiscount)
            )
        } else {
            // Dividing undoes the factor shown in the field: a price of 3.0 with factor 1.2 is
            // reported as 2.5.
            onConfirm(readDouble(pricePerTicketVal) / factor, readCheese(selectedCheese), readFloor(selectedFloor), readIntegerA(discount), readIntegerB(floorDiscount))
        }
    } else {
        // First tickets pass the price through, as the display showed it with no factor applied.
        onConfirm(readDouble(pricePerTicketVal), readCheese(selectedCheese), readFloor(selectedFloor), readIntegerA(discount), readIntegerB(floorDiscount))
    }
}
