package com.ixbelix.app

import org.json.JSONObject

// Envia um heartbeat ao servidor e trata a resposta: se a sessão foi recusada
// (respostas 401/403/429), pausa o player e exibe o erro.
class HeartbeatSender(private val activity: PlayerActivity, private val heartbeat: String?) {
    suspend fun send() {
        try {
            // A null heartbeat throws here and lands in the generic catch, so nothing is sent and
            // no error is shown.
            activity.api.request(heartbeat!!, JSONObject().put("mediaId", activity.mediaId), 8000)
        } catch (error: ApiError) {
            if (error.status in listOf(401, 403, 429)) {
                activity.player.pause()
                activity.setError(error.message ?: "")
                activity.setControls(true)
            }
        } catch (error: Exception) {
            // Outras falhas do heartbeat são ignoradas.
        }
    }
}
