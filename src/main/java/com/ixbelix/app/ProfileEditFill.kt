/*
 * Opens a profile for editing by storing it as the edited profile and prefilling the name field
 * from its "name" value.
 */
package com.ixbelix.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ProfileEditFill(
    private val profile: JSONObject,
    private val profileEdit: MutableState<JSONObject?>,
    private val profileName: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        profileEdit.value = profile
        profileName.value = text(profile, "name")
    }
}
