/*
 * Single entry point for the app's server calls. MobappiService declares three POST shapes, and
 * one lazily built Retrofit service sends them. enqueue turns each JSON answer into the requested
 * BaseResponse subtype and hands it, or null, to a callback on the main thread. Each feature
 * function builds its form fields, then reduces the answer with ok, msg, list and orNull into the
 * error flag, message and payload its screen expects. Config and menu answers also update the
 * global appConfig and menuConfig and their cached copies. The social list keeps its last good
 * answer in preferences as a fallback.
 */
package com.alletia.mobappi.datamanager

import android.os.Handler
import android.os.Looper
import com.alletia.mobappi.datamanager.model.AboutContactItem
import com.alletia.mobappi.datamanager.model.AboutUsItem
import com.alletia.mobappi.datamanager.model.EventsCategory
import com.alletia.mobappi.datamanager.model.NewsCategory
import com.alletia.mobappi.datamanager.model.NewsNew
import com.alletia.mobappi.datamanager.model.PlaceDetailResponse
import com.alletia.mobappi.datamanager.model.PlaceListItem
import com.alletia.mobappi.datamanager.model.PlacesCategory
import com.alletia.mobappi.datamanager.model.ReportCategory
import com.alletia.mobappi.datamanager.model.SocialItem
import com.alletia.mobappi.datamanager.responses.AboutConfigResponse
import com.alletia.mobappi.datamanager.responses.AboutContactResponse
import com.alletia.mobappi.datamanager.responses.AboutInfoResponse
import com.alletia.mobappi.datamanager.responses.AgendaListResponse
import com.alletia.mobappi.datamanager.responses.AppConfiguration
import com.alletia.mobappi.datamanager.responses.BaseResponse
import com.alletia.mobappi.datamanager.responses.EventsCategoryResponse
import com.alletia.mobappi.datamanager.responses.MenuConfiguration
import com.alletia.mobappi.datamanager.responses.NewsCategoryListResponse
import com.alletia.mobappi.datamanager.responses.NewsConfigResponse
import com.alletia.mobappi.datamanager.responses.NewsNewDetailResponse
import com.alletia.mobappi.datamanager.responses.NewsNewsListResponse
import com.alletia.mobappi.datamanager.responses.PlacesCategoryListResponse
import com.alletia.mobappi.datamanager.responses.PlacesConfigResponse
import com.alletia.mobappi.datamanager.responses.PlacesListResponse
import com.alletia.mobappi.datamanager.responses.ReportsCategoryResponse
import com.alletia.mobappi.datamanager.responses.ReportsConfigResponse
import com.alletia.mobappi.datamanager.responses.SocialListResponse
import com.alletia.mobappi.datamanager.responses.safeMessage
import com.alletia.mobappi.helpers.MPreferences
import com.alletia.mobappi.helpers.URL_BASE
import com.alletia.mobappi.helpers.appConfig
import com.alletia.mobappi.helpers.menuConfig
import com.alletia.mobappi.objects.events.EventDetail
import com.alletia.mobappi.objects.events.SEvent
import com.alletia.stoppodroid.game.createHttpClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Url
import java.util.Locale

/**
 * The server's endpoints are all POSTs answering a BaseResponse in JSON; the path says what.
 */
interface MobappiService {
    @FormUrlEncoded
    @POST
    fun form(@Url path: String, @FieldMap fields: Map<String, @JvmSuppressWildcards Any>): Call<JsonObject>

    /**
     * The body object is serialized to JSON by the Gson converter.
     */
    @POST
    fun json(@Url path: String, @Body body: Any): Call<JsonObject>

    /**
     * Each field is its own part. A null file part is left out of the request.
     */
    @Multipart
    @POST
    fun multipart(@Url path: String, @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
                  @Part file: MultipartBody.Part?): Call<JsonObject>
}

/**
 * Retrofit on URL_BASE whose callbacks run on the main thread.
 */
fun createRetrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
    .baseUrl(URL_BASE)
    .client(client)
    .addConverterFactory(GsonConverterFactory.create())
    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
    .build()

/**
 * Built on the first request, so the HTTP client and Retrofit are only set up when a call is made.
 */
private val service by lazy { createRetrofit(createHttpClient()).create(MobappiService::class.java) }
/**
 * One Gson shared by all answers, turning the JsonObject body into the class each caller asks for.
 */
private val gson = Gson()
/**
 * Only used to cache social lists.
 */
private val localPrefs by lazy { MPreferences() }

/**
 * Hands the answer read as [type] to [done] on the main thread, or null when there is none
 * (no server set in URL_BASE, network failure, an answer that is not JSON).
 */
internal fun <T : BaseResponse> enqueue(type: Class<T>, done: (T?) -> Unit, call: MobappiService.() -> Call<JsonObject>) {
    // An HTTP error status has a null body(), so done gets null, just as on a network failure;
    // both paths run on the main thread.
    val callback = object : Callback<JsonObject> {
        override fun onResponse(c: Call<JsonObject>, r: Response<JsonObject>) = done(r.body()?.let { gson.fromJson(it, type) })
        override fun onFailure(c: Call<JsonObject>, t: Throwable) = done(null)
    }
    // Building the service or the call throws IllegalArgumentException when URL_BASE or the path
    // do not form a valid URL. The callback then gets null, synchronously, on the calling thread.
    try {
        service.call().enqueue(callback)
    } catch (e: IllegalArgumentException) {
        done(null)
    }
}

/**
 * Form POST of the non-null [fields].
 */
private inline fun <reified T : BaseResponse> post(path: String, vararg fields: Pair<String, Any?>, noinline done: (T?) -> Unit) =
    enqueue(T::class.java, done) { form(path, fields.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()) }

/**
 * A null answer counts as not OK, so callers can use it without a null check.
 */
internal val BaseResponse?.ok get() = this?.isOk() == true

/**
 * The server's message; on failure its message or the default error text.
 */
internal val BaseResponse?.msg get() = if (ok) this?.message else safeMessage

/**
 * The list of an OK answer, else an empty one.
 */
private fun <R : BaseResponse, T> R?.list(get: R.() -> List<T>?): List<T> = this?.takeIf { it.isOk() }?.get() ?: emptyList()

/**
 * The answer only when it is OK; a KO answer or no answer both give null.
 */
private fun <R : BaseResponse> R?.orNull() = this?.takeIf { it.isOk() }

/**
 * The device locale's language code, for example "es", sent as the lang field.
 */
internal fun lang(): String = Locale.getDefault().language

// App

fun getConfig(done: (AppConfiguration) -> Unit) = post<AppConfiguration>("app/config", "lang" to lang()) {
    // Only an OK config replaces appConfig and its cache. done still gets any answer, even a KO
    // one, and falls back to the current appConfig only when none arrived, for example on a
    // network failure.
    it.orNull()?.let { config ->
        appConfig = config
        MPreferences.cachedAppConfiguration = config
    }
    done(it ?: appConfig)
}

/**
 * An answer replaces menuConfig (a KO one carries the server's message); without one the cached
 * menu stays.
 */
fun getMenu(done: (MenuConfiguration) -> Unit) = post<MenuConfiguration>("app/menu", "lang" to lang()) {
    // Any answer replaces menuConfig in memory, but only an OK one is cached. A KO menu therefore
    // lasts only until the next start, which loads the last good cached one.
    if (it != null) menuConfig = it
    it.orNull()?.let { menu -> MPreferences.cachedMenuConfiguration = menu }
    done(menuConfig)
}

// News

fun newsConfig(module: Int, done: (isError: Boolean, message: String?, config: NewsConfigResponse?) -> Unit) =
    post<NewsConfigResponse>("news/config", "module" to module) { done(!it.ok, it.msg, it.orNull()) }

/**
 * results is an empty list, never null, on error, because list() maps KO and missing answers to
 * emptyList().
 */
fun newsCategoryList(catid: Int, page: Int, count: Int, module: Int,
                     done: (isError: Boolean, message: String?, results: List<NewsCategory>?) -> Unit) =
    post<NewsCategoryListResponse>("news/categories", "catid" to catid, "page" to page, "count" to count, "module" to module) {
        done(!it.ok, it.msg, it.list { array })
    }

fun newsNewsList(catid: Int, page: Int, count: Int, module: Int,
                 done: (isError: Boolean, message: String?, results: List<NewsNew>?) -> Unit) =
    post<NewsNewsListResponse>("news/list", "catid" to catid, "page" to page, "count" to count, "module" to module) {
        done(!it.ok, it.msg, it.list { array })
    }

fun newsDetail(id: Int, module: Int, done: (isError: Boolean, message: String?, detail: NewsNewDetailResponse?) -> Unit) =
    post<NewsNewDetailResponse>("news/detail", "id" to id, "module" to module) { done(!it.ok, it.msg, it.orNull()) }

// Agenda

fun getEventsCategory(module: Int, done: (isError: Boolean, message: String?, categories: List<EventsCategory>) -> Unit) =
    post<EventsCategoryResponse>("agenda/categories", "module" to module) { done(!it.ok, it.msg, it.list { array }) }

/**
 * A null catid asks for every category, as 0 does.
 */
fun getEvents(year: Int, catid: Int?, module: Int, done: (isError: Boolean, message: String?, events: List<SEvent>) -> Unit) =
    post<AgendaListResponse>("agenda/list", "year" to year, "catid" to catid, "module" to module) {
        // A null catid is dropped by post's mapNotNull, so the field is simply absent from the
        // form.
        done(!it.ok, it.msg, it.list { array })
    }

/**
 * EventDetail is itself the response type, so the whole answer is the event.
 */
fun getEventDetail(module: Int, id: Int, done: (isError: Boolean, message: String?, event: EventDetail?) -> Unit) =
    post<EventDetail>("agenda/detail", "module" to module, "id" to id) { done(!it.ok, it.msg, it.orNull()) }

// Places

fun getPlacesConfig(module: Int, done: (isError: Boolean, message: String?, config: PlacesConfigResponse?) -> Unit) =
    post<PlacesConfigResponse>("places/config", "module" to module) { done(!it.ok, it.msg, it.orNull()) }

/**
 * As with the news lists, categories is empty rather than null when the call fails.
 */
fun getPlacesCategories(module: Int, done: (isError: Boolean, message: String?, categories: List<PlacesCategory>?) -> Unit) =
    post<PlacesCategoryListResponse>("places/categories", "module" to module) { done(!it.ok, it.msg, it.list { array }) }

fun getPlacesList(module: Int, catid: Int, done: (isError: Boolean, message: String?, places: List<PlaceListItem>) -> Unit) =
    post<PlacesListResponse>("places/list", "module" to module, "catid" to catid) { done(!it.ok, it.msg, it.list { array }) }

fun getPlaceDetail(module: Int, id: Int, done: (isError: Boolean, message: String?, place: PlaceDetailResponse?) -> Unit) =
    post<PlaceDetailResponse>("places/detail", "module" to module, "id" to id) { done(!it.ok, it.msg, it.orNull()) }

// Social

/**
 * The last list received is kept; when the server fails it comes back with usedLocal true and the
 * message.
 */
fun getSocialList(module: Int, done: (usedLocal: Boolean, message: String?, items: List<SocialItem>) -> Unit) =
    post<SocialListResponse>("social/list", "module" to module) {
        // One key per module, so each social module caches its own list.
        val key = "social_$module"
        if (it.ok) {
            // The whole OK answer is stored as JSON, overwriting the previous cache for this
            // module.
            localPrefs.putJson(key, it!!)
            done(false, it.message, it.array)
        } else {
            // With nothing cached, list() yields an empty list, yet usedLocal is still true. The
            // message is the server's, or the default error text when there was no answer.
            done(true, it.msg, localPrefs.getJson<SocialListResponse>(key).list { array })
        }
    }

// About

fun aboutConfig(module: Int, done: (success: Boolean, message: String?, config: AboutConfigResponse?) -> Unit) =
    post<AboutConfigResponse>("about/config", "module" to module) { done(it.ok, it.msg, it.orNull()) }

/**
 * Like aboutConfig and contactInfo, this passes a success flag rather than an error flag, the
 * opposite of the news, agenda and places calls.
 */
fun aboutInfo(module: Int, done: (success: Boolean, message: String?, items: List<AboutUsItem>?) -> Unit) =
    post<AboutInfoResponse>("about/info", "module" to module) { done(it.ok, it.msg, it.orNull()?.array) }

fun contactInfo(module: Int, done: (success: Boolean, message: String?, items: List<AboutContactItem>?) -> Unit) =
    post<AboutContactResponse>("about/contact", "module" to module) { done(it.ok, it.msg, it.orNull()?.array) }

// Reports

/**
 * isReady: the module lists categories to choose from.
 */
fun getReportsConfig(module: Int, done: (isError: Boolean, message: String?, isReady: Boolean) -> Unit) =
    post<ReportsConfigResponse>("reports/config", "module" to module) { done(!it.ok, it.msg, it.orNull()?.hasCategories == true) }

/**
 * null on any failure, with no message passed on.
 */
fun getReportCategories(module: Int, done: (categories: List<ReportCategory>?) -> Unit) =
    post<ReportsCategoryResponse>("reports/categories", "module" to module) { done(it.orNull()?.array) }

/**
 * Multipart POST; [imgs] is the zip of the images, if any. Empty texts and null coordinates are
 * not sent.
 */
fun newReport(module: Int, catid: Int, strDate: String, strDesc: String, strName: String, strPhone: String,
              strMail: String, strSurname: String, strDNI: String, strAddress: String, lat: Double?, lon: Double?,
              imgs: MultipartBody.Part?, done: (ok: Boolean, message: String?) -> Unit) {
    // Example: lat null and strDNI "" are dropped, module 3 is sent as the text part "3", and lat
    // 0.0 is kept as "0.0". Each value goes as a plain-text body with no media type.
    val fields = mapOf("module" to module, "catid" to catid, "strDate" to strDate, "strDesc" to strDesc,
        "strName" to strName, "strPhone" to strPhone, "strMail" to strMail, "strSurname" to strSurname,
        "strDNI" to strDNI, "strAddress" to strAddress, "lat" to lat, "lon" to lon)
        .filterValues { it != null && it.toString().isNotEmpty() }
        .mapValues { it.value.toString().toRequestBody() }
    // Plain BaseResponse as the answer type, since only its OK state and message are read.
    enqueue(BaseResponse::class.java, { done(it.ok, it.msg) }) { multipart("reports/send", fields, imgs) }
}
