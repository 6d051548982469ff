package io.bravovia.net

enum class NetworkType {
    WIFI,
    CELLULAR,
    ETHERNET,
    BLUETOOTH
}
