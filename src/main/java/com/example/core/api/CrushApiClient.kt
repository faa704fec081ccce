package com.example.core.api

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One shared OkHttp client that sends the stored token as a bearer header, and one Retrofit
 * service on the base URL from the system property crush.api.baseUrl.
 */
object CrushApiClient {
    const val DEFAULT_BASE_URL = "https://api.service.example/api/"
    private const val PREFS_NAME = "crush_auth_prefs"
    private const val KEY_TOKEN = "auth_token"

    @Volatile private var prefs: SharedPreferences? = null
    @Volatile private var okHttpClient: OkHttpClient? = null
    @Volatile private var service: CrushApiService? = null

    val baseUrl: String
        get() = System.getProperty("crush.api.baseUrl")?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL

    private fun prefs(context: Context): SharedPreferences = prefs ?: synchronized(this) {
        prefs ?: context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .also { prefs = it }
    }

    fun getStoredToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun saveToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    fun clearToken(context: Context) {
        prefs(context).edit().remove(KEY_TOKEN).apply()
    }

    fun getOkHttpClient(context: Context): OkHttpClient = okHttpClient ?: synchronized(this) {
        okHttpClient ?: run {
            val store = prefs(context)
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val token = store.getString(KEY_TOKEN, null)
                    val request = chain.request().newBuilder().header("Accept", "application/json")
                    if (!token.isNullOrBlank()) request.header("Authorization", "Bearer $token")
                    chain.proceed(request.build())
                }
                .build()
                .also { okHttpClient = it }
        }
    }

    fun getService(context: Context): CrushApiService = service ?: synchronized(this) {
        service ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(getOkHttpClient(context))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CrushApiService::class.java)
            .also { service = it }
    }
}
