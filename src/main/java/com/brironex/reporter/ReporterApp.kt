package com.brironex.reporter

import android.app.Application

class ReporterApp : Application() {
    lateinit var container: Container
        private set

    override fun onCreate() {
        super.onCreate()
        container = Container(this)
    }
}
