// Stand-in for the proxy core's service states. The order matters: the ordinal crosses the binder.
package com.github.shadowsocks.bg

object BaseService {
    enum class State(val canStop: Boolean = false) {
        Idle, Connecting(true), Connected(true), Stopping, Stopped,
    }
}
