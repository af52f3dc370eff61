/*
 * Connection phases; ActiveSession starts at Connecting.
 */
package ru.teldeza.dosshell

enum class ConnectionState { Connecting, Connected, Reconnecting, Disconnected }
