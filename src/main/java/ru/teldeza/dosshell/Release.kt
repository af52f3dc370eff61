package ru.teldeza.dosshell

import kotlinx.serialization.Serializable

/** version.json of the update server: the release's version code and name, APK path and SHA-256. */
@Serializable
data class Release(val code: Long, val name: String, val apk: String, val sha256: String)
