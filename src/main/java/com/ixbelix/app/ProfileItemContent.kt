/*
 * Draws one rounded row per profile index, with a select button and an edit text button. The
 * select action gets the api, the profile, and the panel and version states. The edit action gets
 * the profile and the edit and name states.
 */
package com.ixbelix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

class ProfileItemContent(
    private val items: List<Any?>,
    private val api: Api,
    private val profilePanel: MutableState<Profile?>,
    private val version: MutableIntState,
    private val profileEdit: MutableState<JSONObject?>,
    private val profileName: MutableState<String>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a JSONObject, or this cast throws.
        val profile = items[index] as JSONObject
        Row(Modifier.fillMaxWidth().background(panel, RoundedCornerShape(12.dp)).padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Remembered against both api and profile, so the select handler is rebuilt when
            // either changes; weight(1f) gives this button all the width the edit button leaves.
            Button(remember(api, profile) {
                ProfileSelectAction(api, profile, profilePanel, version)
            }, Modifier.weight(1f)) {
                ProfileButtonLabel(profile)
            }
            TextButton(remember(profile) {
                ProfileEditFill(profile, profileEdit, profileName)
            }) { EditProfileLabel() }
        }
    }
}
