package com.brironex.reporter

// Which page of the UI is currently shown.
enum class UiPage { RADAR, CAMERA, SETTINGS, INFO }
