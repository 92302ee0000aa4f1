/*
 * Makes acceptance of the privacy agreement a condition of app start. If PrivacyManager reports it
 * is not yet accepted, its dialog is shown and MainActivity opens only from onAccept. Otherwise
 * MainActivity opens at once.
 */
package cn.torvovio.crane_plugin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.torvovio.crane_plugin.privacy.PrivacyManager

open class PrivacyActivity : Activity() {

    // 设置启动页显示隐私协议
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!PrivacyManager.isPrivacyAccepted(this)) {
            PrivacyManager.showPrivacyDialog(this, object :
                PrivacyManager.OnPrivacyListener {
                override fun onAccept() {
                    startNextActivity()
                }
            })
        } else {
            startNextActivity()
        }
    }

    private fun startNextActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this gate from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }
}
