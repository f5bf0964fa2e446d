package ru.dalnelin.stubs

import android.content.ContentProvider
import android.content.pm.PackageManager
import ru.dalnelin.client.DalnelinApplication

/**
 * Host stand-in: does what Android does before Application.onCreate and Robolectric does not. It
 * installs the keystore stand-in and creates each ContentProvider of the manifest
 * (androidx.startup's InitializationProvider, which starts WorkManager). Named in
 * robolectric.properties, so tests and the start run the app through it.
 */
class HostApplication : DalnelinApplication() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, it)
        }
        super.onCreate()
    }
}
