/*
 * Handles clicks on several MainActivity views, with the integer selector choosing the behaviour:
 * a connection test, setting a country filter, changing the server, or the main connect button.
 * The server-change and connect branches load every profile from the database, shuffle the list
 * and take the first entry. When activity.ulkesec is 1, which branch 1 sets, that entry's
 * formattedName must also contain activity.ulke. Both branches then call activity.toggle, and
 * unknown selectors throw.
 */
package unnamed

import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.os.Bundle
import android.view.View
import com.free.fast.vpn.firevpn.MainActivity
import com.free.fast.vpn.firevpn.R
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.ProfileDao_Impl
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.printLog
import java.sql.SQLException

class ConnectClickListener(private val selector: Int, private val activity: MainActivity) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        when (selector) {
            0 -> {
                // The test runs only while connected, and in any other state the click is ignored.
                if (activity.state == BaseService.State.Connected) activity.stats.testConnection()
            }
            1 -> {
                Core.analytics.logEvent("ClickBaglanLayout", Bundle())
                activity.select_server = activity.findViewById(R.id.select_server)
                // Setting ulkesec to 1 and ulke to "US" makes later picks in branches 2 and 3 keep
                // only profiles whose names contain that text, ignoring case.
                activity.ulkesec = 1
                activity.ulke = "US"
                activity.select_server.visibility = View.GONE
                activity.baglan_layout.isClickable = false
                activity.ccp!!.visibility = View.VISIBLE
            }
            2 -> {
                Core.analytics.logEvent("ClickChangeServer", Bundle())
                // A failure to open or query the database is logged and yields null, which skips
                // both the profile switch and the toggle below.
                val list = try {
                    (PrivateDatabase.profileDao as ProfileDao_Impl).listAllMy()
                } catch (e: SQLiteCantOpenDatabaseException) {
                    // A database that cannot be opened, like an SQLException, is logged and
                    // treated as no list.
                    printLog(e)
                    null
                } catch (e: SQLException) {
                    printLog(e)
                    null
                }
                if (list != null) {
                    // Switch to the first matching profile of a shuffled list, then toggle
                    for (profile in list.shuffled()) {
                        // With ulkesec 1, a profile matches only if its formattedName contains
                        // ulke, so "US" matches "us-east 2". Otherwise the first shuffled profile
                        // is taken. If no name matches, no switch happens, but toggle still runs.
                        if (activity.ulkesec == 1) {
                            if (profile.formattedName.contains(activity.ulke, ignoreCase = true)) {
                                // The switch is skipped when the pick is already the current
                                // profile, so a reroll can leave the server unchanged.
                                if (profile.id != DataStore.profileId) Core.switchProfile(
                                    profile.id,
                                    activity.state.canStop
                                )
                                break
                            }
                        } else {
                            if (profile.id != DataStore.profileId) Core.switchProfile(
                                profile.id,
                                activity.state.canStop
                            )
                            break
                        }
                    }
                    activity.toggle()
                }

            }
            3 -> {
                Core.analytics.logEvent("ClickImgConnect", Bundle())
                // When the service state allows stopping, the click only toggles and chooses no
                // profile.
                if (activity.state.canStop) {
                    activity.toggle()
                } else {
                    val listAllMy = try {
                        (PrivateDatabase.profileDao as ProfileDao_Impl).listAllMy()
                    } catch (e: SQLiteCantOpenDatabaseException) {
                        printLog(e)
                        null
                    } catch (e: SQLException) {
                        printLog(e)
                        null
                    }
                    // With ulkesec 0, any random profile is used, and an empty or null list leaves
                    // the current profile in place before toggling.
                    if (activity.ulkesec == 0) {
                        listAllMy?.shuffled()?.firstOrNull()?.let {
                            Core.switchProfile(
                                it.id,
                                activity.state.canStop
                            )
                        }
                        activity.toggle()
                    } else {
                        // The filtered path reads the profiles again and, as in the server-change
                        // branch, switches to the first shuffled profile whose name contains ulke.
                        val list = try {
                            (PrivateDatabase.profileDao as ProfileDao_Impl).listAllMy()
                        } catch (e: SQLiteCantOpenDatabaseException) {
                            printLog(e)
                            null
                        } catch (e: SQLException) {
                            printLog(e)
                            null
                        }
                        if (list != null) {
                            for (profile in list.shuffled()) {
                                if (profile.formattedName.contains(
                                        activity.ulke,
                                        ignoreCase = true
                                    )
                                ) {
                                    if (profile.id != DataStore.profileId) Core.switchProfile(
                                        profile.id,
                                        activity.state.canStop
                                    )
                                    break
                                }
                            }
                        }
                        // Toggle runs even when the list is null or no name matched, so the
                        // current profile stays in use.
                        activity.toggle()
                    }
                }
            }
            else -> throw KotlinNullPointerException()
        }
    }
}
