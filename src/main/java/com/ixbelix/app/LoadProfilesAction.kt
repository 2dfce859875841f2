/*
 * Fetches the profile list from the server into shared Compose state and routes any exception to
 * fail with the message state; on failure, profiles keeps its previous value.
 */
package com.ixbelix.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class LoadProfilesAction(
    private val api: Api,
    private val profiles: MutableState<List<JSONObject>>,
    private val message: MutableState<String>
) {

    suspend operator fun invoke() {
        try {
            val data = api.request("/api/ps3/profiles")
            profiles.value = items(data, "profiles")
        } catch (cause: Exception) {
            fail(api, message, cause)
        }
    }
}
