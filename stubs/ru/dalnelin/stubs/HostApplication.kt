package ru.dalnelin.stubs

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import coil.Coil
import ru.dalnelin.client.DalnelinApplication

/**
 * Host stand-in: does what Android does before Application.onCreate and Robolectric does not. It
 * installs the keystore stand-in and creates each ContentProvider of the manifest
 * (androidx.startup's InitializationProvider, which starts WorkManager). Named in
 * robolectric.properties, so tests and the start run the app through it. Robolectric runs every
 * test's Application in one JVM: the singletons that a new process would not have (WorkManager
 * and its startup, the view-model factory, Coil's image loader) are dropped first.
 */
class HostApplication : DalnelinApplication() {
    override fun onCreate() {
        Coil.reset()
        clearStatic(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
        clearStatic(WorkManagerImpl::class.java, "sDelegatedInstance", "sDefaultInstance")
        clearStatic(AppInitializer::class.java, "sInstance")
        FakeAndroidKeyStore.install()
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, it)
        }
        super.onCreate()
    }

    private fun clearStatic(owner: Class<*>, vararg fields: String) = fields.forEach { name ->
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}
