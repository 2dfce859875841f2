package com.ixbelix.app

import android.content.pm.ActivityInfo
import android.view.OrientationEventListener

// Libera a rotação pelo sensor quando o aparelho volta fisicamente ao retrato,
// se isso estava sendo aguardado ou se antes foi visto em paisagem com a tela
// presa em paisagem pelo sensor.
class PlayerOrientationListener(private val activity: PlayerActivity) : OrientationEventListener(activity) {
    override fun onOrientationChanged(degrees: Int) {
        // The orientation is unknown e.g. for a device lying flat. Updates are also ignored in
        // picture-in-picture.
        if (degrees == ORIENTATION_UNKNOWN || activity.pip) return
        // Retrato: até 25° em torno de 0°/180°; paisagem: até 25° em torno de 90°/270°.
        activity.physicalPortrait = (degrees + 25) % 180 < 50
        // Shifted by 115: 80° gives 195 % 180 = 15, which is landscape; 0° gives 115, which is
        // not.
        val landscape = (degrees + 115) % 180 < 50
        if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && landscape) {
            activity.landscapeObserved = true
        }
        if (activity.physicalPortrait && (activity.awaitingPortrait || activity.landscapeObserved)) {
            activity.awaitingPortrait = false
            activity.landscapeObserved = false
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
    }
}
