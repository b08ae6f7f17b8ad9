/*
 * Application subclass whose onCreate only calls the superclass, adding no startup work.
 */
package app.welnoro.android

import android.app.Application

class WelnoroApp : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
