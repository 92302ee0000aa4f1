package cn.torvovio.crane_plugin

import android.app.Activity

/** The main screen, opened by PrivacyActivity once the privacy policy is accepted. */
class MainActivity : Activity()
