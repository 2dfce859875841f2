package com.ixbelix.app

import android.net.Uri
import org.json.JSONObject

/** A field as text: the fallback when it is missing, null or empty. Numbers come as their text. */
fun text(json: JSONObject, name: String, fallback: String = ""): String = if (json.isNull(name)) fallback else json.optString(name).ifEmpty { fallback }
@JvmName("textOf") fun JSONObject.text(name: String, fallback: String = "") = text(this, name, fallback)

/** A nested object, or an empty one. */
fun obj(json: JSONObject, name: String): JSONObject = json.optJSONObject(name) ?: JSONObject()
@JvmName("objOf") fun JSONObject.obj(name: String) = obj(this, name)

/** The objects of an array field, in order; a missing field gives an empty list. */
fun items(json: JSONObject, name: String): List<JSONObject> = json.optJSONArray(name)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()
@JvmName("itemsOf") fun JSONObject.items(name: String) = items(this, name)

/** The title of a film, series, episode or channel. */
fun movieTitle(json: JSONObject) = text(json, "title", text(json, "name"))
@JvmName("movieTitleOf") fun JSONObject.movieTitle() = movieTitle(this)

/** One URL path part, percent-encoded. */
fun encode(part: String): String = Uri.encode(part)
