/*
 * Creates the app's shared services once from a Context. Properties initialize in declaration
 * order, so the session store exists before the API, the repository and the push registrar that
 * take it.
 */
package ru.dalnelin.client

import android.content.Context
import coil.Coil
import ru.dalnelin.client.data.FavoritesStore
import ru.dalnelin.client.data.PublicExperienceStore
import ru.dalnelin.client.data.SessionStore
import ru.dalnelin.client.data.DalnelinApi
import ru.dalnelin.client.data.DalnelinRepository
import ru.dalnelin.client.media.ImageAccessStore
import ru.dalnelin.client.media.SmartImagePrefetcher
import ru.dalnelin.client.push.PushRegistrar

class AppContainer(context: Context) {
    val session = SessionStore(context)
    val api = DalnelinApi(context, session)
    val repository = DalnelinRepository(session, api)
    val pushRegistrar = PushRegistrar(context, api, session)
    val favoritesStore = FavoritesStore(context)
    val publicExperienceStore = PublicExperienceStore(context)
    val imageAccessStore = ImageAccessStore(context)
    /**
     * Gives the prefetcher Coil's app-wide image loader together with the image access store.
     */
    val imagePrefetcher = SmartImagePrefetcher(context, Coil.imageLoader(context), imageAccessStore)
}
