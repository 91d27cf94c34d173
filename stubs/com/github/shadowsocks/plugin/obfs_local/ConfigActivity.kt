// Stand-in for the obfs plugin's settings screen: only its toolbar, whose back arrow closes it.
package com.github.shadowsocks.plugin.obfs_local

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.free.fast.vpn.firevpn.R
import unnamed.SplashAdClickListener

class ConfigActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Toolbar(this).apply {
            setNavigationIcon(R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener(SplashAdClickListener(1, this@ConfigActivity))
        })
    }
}
