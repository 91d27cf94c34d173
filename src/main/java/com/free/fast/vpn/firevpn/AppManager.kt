/*
 * Lists the label of each installed package that requests INTERNET, or its package name when it
 * has no application info, sorted as plain strings. The result is built once into the shared
 * companion cache. A package-change receiver from Core is registered in the same step. The test
 * expects that receiver's broadcast to bring a newly installed app into the open list.
 */
package com.free.fast.vpn.firevpn

import android.Manifest
import android.content.BroadcastReceiver
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.github.shadowsocks.Core
import unnamed.CacheResetAction

/**
 * Lists the installed apps that use the internet. The list is loaded once and kept until a package
 * is added or removed.
 */
class AppManager : AppCompatActivity() {
    companion object {
        var instance: AppManager? = null
        var receiver: BroadcastReceiver? = null
        var cachedApps: List<String>? = null
    }

    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = ListView(this)
        setContentView(list)
        instance = this
        loadApps()
    }

    fun loadApps() {
        val apps = synchronized(AppManager) {
            // A null permission array fails the == true check, so such packages are dropped.
            cachedApps ?: packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
                .filter { it.requestedPermissions?.contains(Manifest.permission.INTERNET) == true }
                .map { it.applicationInfo?.loadLabel(packageManager)?.toString() ?: it.packageName }.sorted()
                .also {
                    cachedApps = it
                    receiver = Core.listenForPackageChanges(CacheResetAction.INSTANCE0)
                }
        }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, apps)
    }

    override fun onDestroy() {
        // Clears the reference only if no newer screen has replaced it.
        if (instance == this) instance = null
        super.onDestroy()
    }
}
