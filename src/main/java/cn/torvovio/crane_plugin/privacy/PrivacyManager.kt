package cn.torvovio.crane_plugin.privacy

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import cn.torvovio.crane_plugin.R

object PrivacyManager {
    private const val PREFS = "privacy"
    private const val KEY_ACCEPTED = "privacy_accepted"

    interface OnPrivacyListener {
        fun onAccept()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isPrivacyAccepted(context: Context): Boolean = prefs(context).getBoolean(KEY_ACCEPTED, false)

    /**
     * Back and outside taps cannot dismiss the dialog. Agree stores the acceptance and calls
     * onAccept; Disagree finishes the activity and stores nothing; the policy button opens the
     * policy page and shows the dialog again for the return.
     */
    fun showPrivacyDialog(activity: Activity, listener: OnPrivacyListener) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.privacy_title)
            .setMessage(R.string.privacy_message)
            .setCancelable(false)
            .setPositiveButton(R.string.privacy_agree) { _, _ ->
                prefs(activity).edit().putBoolean(KEY_ACCEPTED, true).apply()
                listener.onAccept()
            }
            .setNegativeButton(R.string.privacy_disagree) { _, _ -> activity.finish() }
            .setNeutralButton(R.string.privacy_title) { _, _ ->
                val url = activity.getString(R.string.privacy_url)
                WebActivity.launch(activity, url, activity.getString(R.string.privacy_title))
                showPrivacyDialog(activity, listener)
            }
            .show()
    }
}
