package online.galvivio.runner.net

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM receiver. New tokens go to PushRegistry; data messages are routed
 * by `kind`:
 *
 *  - pit_card_new    → PitWake.show
 *  - run_result      → RunResultPush.show
 *
 * Any other kind is logged and ignored.
 */
class RunnerFcmService : FirebaseMessagingService() {
    companion object { const val TAG = "RunnerFcm" }

    override fun onNewToken(token: String) {
        Log.i(TAG, "token received")
        // The application context is passed, which outlives this service instance.
        PushRegistry.onToken(applicationContext, token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val data = msg.data
        val kind = data["kind"]
        val offer = data["offer_id"]
        val priority = msg.priority
        val orig = msg.originalPriority
        // Priority and originalPriority are both logged, which shows when a message arrived at a
        // lower priority than it was sent with.
        Log.i(TAG, "message kind=$kind offer=$offer priority=$priority orig=$orig")
        // A missing kind is null and falls through to the ignored branch.
        when (data["kind"]) {
            "pit_card_new" -> PitWake.show(applicationContext, data)
            "run_result" -> RunResultPush.show(applicationContext, data)
            else -> Log.i(TAG, "ignored kind=${data["kind"]}")
        }
    }
}
