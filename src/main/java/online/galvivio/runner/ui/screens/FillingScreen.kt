/*
 * Runs one fill per ticket and mirrors its progress on screen, with all shared state held in the
 * FillJob singleton and read through its state flow. One effect starts the job. A second effect
 * watches for DONE or FAILED, consumes that terminal result and then hands it on. Text shown on
 * screen is worked out from the current phase on each recomposition, falling back to fixed words
 * when no status is given. A cancel button is offered only once the job reports itself slow.
 */
package online.galvivio.runner.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.galvivio.runner.data.Fmt
import online.galvivio.runner.data.TicketContext
import online.galvivio.runner.net.FillFail
import online.galvivio.runner.net.FillFailAction
import online.galvivio.runner.net.FillJob
import online.galvivio.runner.ui.components.GhostButton
import online.galvivio.runner.ui.components.Label
import online.galvivio.runner.ui.components.Takeover
import online.galvivio.runner.ui.components.TokenAvatar
import online.galvivio.runner.ui.theme.RT

/**
 * Full-screen takeover shown while a fill runs. Starts [FillJob] for the ticket,
 * shows status lines from its phases, and hands the terminal result to
 * [onFilled] (DONE) or [onDidntFill] (FAILED or cancel on the slow path).
 */
@Composable
fun FillingScreen(
    ticket: TicketContext,
    onFilled: (String) -> Unit,
    onDidntFill: (FillFail) -> Unit = {},
) {
    // Each emission of FillJob.state recomposes this screen; st is the snapshot read in this
    // composition, so the start guard below checks the phase seen at launch.
    val st by FillJob.state.collectAsState()
    val runner = ticket.runner
    val stack = ticket.stack
    val cheese = ticket.cheese
    // Keyed on runner id and stack, so it reruns only when those change; a new cheese or floor
    // alone does not start another fill.
    LaunchedEffect(ticket.runner.id, ticket.stack) {
        // Start a fill only when none is running and no terminal result is still pending.
        if (!FillJob.isActive &&
            st.phase != FillJob.Phase.DONE &&
            st.phase != FillJob.Phase.FAILED
        ) {
            FillJob.start(ticket)
        }
    }
    // runId and fail are keys too, so a new terminal result re-triggers this even if the phase is
    // unchanged.
    LaunchedEffect(st.phase, st.runId, st.fail) {
        when (st.phase) {
            // DONE with a null runId does nothing and waits for a later emission that carries one.
            FillJob.Phase.DONE ->
                st.runId?.let {
                    // Consumed before the callback, so the hand-off is recorded even if onFilled
                    // navigates away and disposes this effect.
                    FillJob.consumeTerminal()
                    onFilled(it)
                }
            FillJob.Phase.FAILED ->
                st.fail?.let {
                    FillJob.consumeTerminal()
                    onDidntFill(it)
                }
            else -> Unit
        }
    }
    val phase = st.phase
    // A non-blank st.status always wins; otherwise FAILED or any unlisted phase reads "QUOTING".
    val status =
        st.status.ifBlank {
            when (phase) {
                FillJob.Phase.SENDING -> "SENDING"
                FillJob.Phase.CONFIRMING -> "CONFIRMING"
                FillJob.Phase.ARMING -> "ARMING"
                FillJob.Phase.DONE -> "YOU ARE IN"
                else -> "QUOTING"
            }
        }
    // Listed phases get fixed words even when st.status is set, so a custom status shows as
    // headline only in other phases; DONE breaks over two lines.
    val head =
        when (phase) {
            FillJob.Phase.SENDING -> "SENDING"
            FillJob.Phase.CONFIRMING -> "CONFIRMING"
            FillJob.Phase.ARMING -> "ARMING"
            FillJob.Phase.DONE -> "YOU ARE\nIN"
            else -> status
        }
    val slow = st.slow
    val runIdHint = st.runIdHint
    val lane = st.lane
    Takeover(
        color = RT.Butter,
        kicker = if (slow) "STILL FILLING" else "● ● ●  $status",
        headline = head,
        body = "${Fmt.sol(stack)} SOL into $${runner.symbol}. Cheese set at +${cheese.pct}%.",
        animated = false,
        glow = RT.Butter,
    ) {
        TokenAvatar(runner.symbol, size = 72, mint = runner.mint)
        Spacer(Modifier.height(20.dp))
        Label("RUN #$runIdHint · SOLANA · $lane", size = 8, tracking = 0.14f)
        Spacer(Modifier.height(8.dp))
        Label("LANVIRA EXECUTE · RISK ARM · WS CONFIRM", size = 7, tracking = 0.12f)
        // Offered only on the slow path and never after a terminal phase.
        if (slow && phase != FillJob.Phase.DONE && phase != FillJob.Phase.FAILED) {
            Spacer(Modifier.height(20.dp))
            GhostButton(
                "CANCEL — BACK TO THE PIT",
                onClick = remember(onDidntFill, runner, stack, cheese, ticket) {
                    {
                        // The failure is built here from the ticket, not read from FillJob, and
                        // always sends the user back to the pit.
                        FillJob.requestLeaveUi()
                        onDidntFill(
                            FillFail(
                                "Stopped waiting — order may still land. Check the Race.",
                                FillFailAction.PIT,
                                runner.id,
                                stack,
                                cheese,
                                ticket.floor,
                            ),
                        )
                    }
                },
            )
        }
    }
}
