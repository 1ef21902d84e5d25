/*
 * Sends a contest entry through a lazily built, shared Retrofit service on a background coroutine,
 * then reports the outcome to a callback on the main thread.
 */
package com.alletia.stoppodroid.game

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import com.alletia.mobappi.datamanager.createRetrofit
import okhttp3.OkHttpClient

private val httpClient: OkHttpClient by lazy {
    createHttpClient()
}

private val service: GameService by lazy {
    createGameService()
}

fun createHttpClient() = OkHttpClient()

fun createGameService(): GameService = createRetrofit(httpClient).create(GameService::class.java)

fun sendContest(strName: String, strMail: String, strPhone: String, listener: (error: Boolean) -> Unit) =
    GlobalScope.launch {
        try {
            // execute() blocks this background coroutine; Retrofit's body() is null when the HTTP
            // status is unsuccessful.
            val response = service.sendContest(strName, strMail, strPhone).execute().body()
            // A null body counts as an error, the same as a reply that is not ok.
            if (response?.isOk() == true) {
                launch(Dispatchers.Main) { listener(false) }
            } else {
                launch(Dispatchers.Main) { listener(true) }
            }
        } catch (e: Exception) {
            // Network or parsing exceptions also pass true to the listener, meaning error.
            launch(Dispatchers.Main) { listener(true) }
        }
    }
