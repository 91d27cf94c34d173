// Stand-in for the proxy core's profile database: the profiles are kept in memory.
package com.github.shadowsocks.database

/**
 * formattedName is a fixed constructor value here, while the core's Profile derives it from the
 * profile's name, or from its address when the name is empty.
 */
class Profile(val id: Long, val formattedName: String, val host: String, val remotePort: Int) {
    @Volatile var ping: String? = null
}

interface ProfileDao {
    fun get(id: Long): Profile?
    fun listAll(): List<Profile>
    fun pingi(ping: String, name: String)
}

class ProfileDao_Impl : ProfileDao {
    @Volatile internal var profiles = emptyList<Profile>()
    override fun get(id: Long) = profiles.find { it.id == id }
    override fun listAll() = profiles
    override fun pingi(ping: String, name: String) = profiles.filter { it.formattedName == name }.forEach { it.ping = ping }
    fun listAllMy() = profiles.filter { it.ping != "-1" }
}

object PrivateDatabase {
    var profileDao: ProfileDao = ProfileDao_Impl()
        internal set
}
