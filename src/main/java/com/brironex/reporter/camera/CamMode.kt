package com.brironex.reporter.camera

/** Active camera mode. */
enum class CamMode { PHOTO, VIDEO }
