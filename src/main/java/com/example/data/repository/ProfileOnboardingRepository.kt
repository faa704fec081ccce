/*
 * Wraps the profile onboarding calls of the API service in cold Flows, so each collection sends a
 * fresh request and runs it, with any parsing, on Dispatchers.IO. Apart from deleteGalleryPhoto
 * and saveInterests, whose bodies are handed to emitDeleteGalleryPhoto and emitSaveInterests, each
 * method emits Loading first and then one Success or Error. Any exception is caught and becomes an
 * Error with a fixed network message. The identity, gallery and interests reads take the raw body
 * as text and parse it with org.json. The save and upload calls read typed bodies and take their
 * error text from SafeApiException.fromRetrofitErrorResponse.
 */
package com.example.data.repository

import android.content.Context
import android.util.Log
import com.example.core.api.CrushApiClient
import com.example.core.api.CrushApiService
import com.example.core.api.SafeApiException
import com.example.data.model.InterestsResponseData
import com.example.data.model.NetworkResult
import com.example.data.model.ProfileIdentityData
import com.example.data.model.SaveProfileIdentityRequest
import com.example.data.model.SaveProfileRequest
import com.example.data.model.UsernameAvailability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds no mutable state besides the shared instance, so concurrent collections of its flows do
 * not interfere with each other.
 */
class ProfileOnboardingRepository(
    internal val apiService: CrushApiService
) {
    companion object {
        @Volatile
        private var instance: ProfileOnboardingRepository? = null

        /**
         * The context is used only when the instance is first created; every later call returns
         * that same repository, whatever context is passed.
         */
        fun getInstance(context: Context): ProfileOnboardingRepository {
            return instance ?: synchronized(this) {
                instance ?: ProfileOnboardingRepository(
                    CrushApiClient.getService(context)
                ).also { instance = it }
            }
        }
    }

    /**
     * Treats a 2xx reply as success unless its JSON says "success": false; a missing flag counts
     * as success.
     */
    fun getProfileIdentity(): Flow<NetworkResult<ProfileIdentityData>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getProfileIdentity()
            val statusCode = response.code()
            // The body is read once into a string here and reused below; if reading fails, the
            // string is null and the call falls through to the error branch.
            val rawBodyString = try {
                if (response.isSuccessful) {
                    response.body()?.string()
                } else {
                    response.errorBody()?.string()
                }
            } catch (e: Exception) {
                null
            }

            Log.d("CrushIdentity", "GET /profile/identity.php -> HTTP $statusCode")

            // A 2xx reply with a blank body goes to the error branch. A non-blank body that is not
            // valid JSON makes JSONObject throw, so it ends in the outer catch with the network
            // message.
            if (response.isSuccessful && !rawBodyString.isNullOrBlank()) {
                val json = JSONObject(rawBodyString)
                val success = json.optBoolean("success", true)

                if (success) {
                    emit(NetworkResult.Success(ProfileIdentityData.fromJson(json)))
                } else {
                    val msg = json.optString("message", "Unable to load profile identity.")
                    emit(NetworkResult.Error(msg, statusCode))
                }
            } else {
                // A 401 gets "Session expired." as its fallback text and sets isUnauthorized, so a
                // caller can react to a lapsed session apart from other failures.
                val contentType = response.headers()["Content-Type"]
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = statusCode,
                    contentType = contentType,
                    rawBody = rawBodyString,
                    fallbackMessage = if (statusCode == 401) "Session expired." else "Unable to load profile identity."
                )
                emit(
                    NetworkResult.Error(
                        userMessage = safeError.userMessage,
                        statusCode = statusCode,
                        isUnauthorized = statusCode == 401,
                        safeData = safeError.safeResponseData
                    )
                )
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error loading profile identity."))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * A 2xx reply with a null body is handled as an HTTP failure, not as success.
     */
    fun checkUsername(username: String): Flow<NetworkResult<UsernameAvailability>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.checkUsername(username)
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (body.success) {
                    // If the server reports success but sends no data, the name is reported as
                    // unavailable rather than as an error.
                    emit(NetworkResult.Success(body.data ?: UsernameAvailability(username, false, "Username not available.")))
                } else {
                    emit(NetworkResult.Error(body.message, response.code()))
                }
            } else {
                // No content type is passed here, unlike the identity and interests calls, which
                // forward the Content-Type header.
                val errorBody = response.errorBody()?.string()
                emit(NetworkResult.Error(SafeApiException.getSafeMessage(response.code(), null, errorBody), response.code()))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error checking username availability."))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Success needs both a 2xx status and a body whose success is true; a 2xx reply with a false
     * or missing flag is reported as an Error.
     */
    fun updateProfileIdentity(name: String, username: String): Flow<NetworkResult<String>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.saveProfileIdentity(SaveProfileIdentityRequest(name, username))
            if (response.isSuccessful && response.body()?.success == true) {
                emit(NetworkResult.Success(response.body()?.message ?: "Identity saved successfully"))
            } else {
                emit(NetworkResult.Error(SafeApiException.fromRetrofitErrorResponse(response).userMessage, response.code()))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error saving identity."))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Same success rule as updateProfileIdentity; academicYear is sent as given, with no range
     * check.
     */
    fun updateProfile(course: String, academicYear: Int, gender: String, bio: String): Flow<NetworkResult<String>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.saveProfile(SaveProfileRequest(course, academicYear, gender, bio))
            if (response.isSuccessful && response.body()?.success == true) {
                emit(NetworkResult.Success(response.body()?.message ?: "Profile saved successfully"))
            } else {
                emit(NetworkResult.Error(SafeApiException.fromRetrofitErrorResponse(response).userMessage, response.code()))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error saving profile."))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * An unparseable mimeType gives a null media type, and the bytes are sent without one.
     */
    fun uploadProfilePhoto(
        imageBytes: ByteArray,
        mimeType: String = "image/jpeg",
        fileName: String = "profile_photo.jpg",
        onProgressUpdate: ((Float) -> Unit)? = null
    ): Flow<NetworkResult<String>> = flow {
        emit(NetworkResult.Loading)
        try {
            val requestFile = imageBytes.toRequestBody(mimeType.toMediaTypeOrNull())

            // Report upload progress in steps
            onProgressUpdate?.let { callback ->
                for (i in 1..5) {
                    // The progress values are time-based, not byte-based: 0.2, 0.4, 0.6, 0.8 and
                    // 1.0 arrive 130 ms apart, about 650 ms in all, before the request starts. A
                    // callback that reaches 1.0 does not mean the file was sent, and flowOn runs
                    // the callback on an IO thread.
                    delay(130)
                    callback(i * 0.2f)
                }
            }

            // The server receives the image under the form field "file", with fileName as its file
            // name.
            val filePart = MultipartBody.Part.createFormData("file", fileName, requestFile)
            val response = apiService.uploadProfilePhoto(filePart)

            if (response.isSuccessful && response.body()?.success == true) {
                emit(NetworkResult.Success(response.body()?.message ?: "Photo uploaded successfully"))
            } else {
                emit(NetworkResult.Error(SafeApiException.fromRetrofitErrorResponse(response).userMessage, response.code()))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error uploading photo."))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Works like uploadProfilePhoto; only the endpoint, the default file name and the messages
     * differ.
     */
    fun uploadGalleryPhoto(
        imageBytes: ByteArray,
        mimeType: String = "image/jpeg",
        fileName: String = "gallery_photo.jpg",
        onProgressUpdate: ((Float) -> Unit)? = null
    ): Flow<NetworkResult<String>> = flow {
        emit(NetworkResult.Loading)
        try {
            val requestFile = imageBytes.toRequestBody(mimeType.toMediaTypeOrNull())

            onProgressUpdate?.let { callback ->
                for (i in 1..5) {
                    delay(130)
                    callback(i * 0.2f)
                }
            }

            val filePart = MultipartBody.Part.createFormData("file", fileName, requestFile)
            val response = apiService.uploadGalleryPhoto(filePart)

            if (response.isSuccessful && response.body()?.success == true) {
                emit(NetworkResult.Success(response.body()?.message ?: "Gallery photo uploaded successfully"))
            } else {
                emit(NetworkResult.Error(SafeApiException.fromRetrofitErrorResponse(response).userMessage, response.code()))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error uploading gallery photo."))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Returns the photo paths as plain strings; a null userId is passed on to the service
     * unchanged.
     */
    fun getGalleryPhotos(userId: Long? = null): Flow<NetworkResult<List<String>>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getGalleryPhotos(userId)
            val statusCode = response.code()
            val rawBodyString = try {
                if (response.isSuccessful) {
                    response.body()?.string()
                } else {
                    response.errorBody()?.string()
                }
            } catch (e: Exception) {
                null
            }

            if (response.isSuccessful && !rawBodyString.isNullOrBlank()) {
                // Unlike the identity and interests calls, a body that is not JSON does not throw
                // here; json becomes null and the else branch below reports the failure.
                val json = try { JSONObject(rawBodyString) } catch (e: Exception) { null }
                val success = json?.optBoolean("success", true) ?: true

                if (success && json != null) {
                    val photosList = mutableListOf<String>()
                    // The first array found wins, in the order photos, gallery, images, data. If
                    // none is present, the result is an empty successful list.
                    val photosArr = json.optJSONArray("photos")
                        ?: json.optJSONArray("gallery")
                        ?: json.optJSONArray("images")
                        ?: json.optJSONArray("data")

                    if (photosArr != null) {
                        for (i in 0 until photosArr.length()) {
                            val item = photosArr.opt(i)
                            if (item is JSONObject) {
                                // Owner verification check - filter out photos that do not belong to the requested user
                                val itemOwnerId = item.optLong("user_id", item.optLong("owner_id", 0L)).takeIf { it > 0L }
                                // For example, with userId 7, an item with "user_id": 9 is
                                // skipped, while an item with no user_id or owner_id, or with an
                                // id of 0 or less, is kept because its owner is unknown.
                                if (userId != null && itemOwnerId != null && itemOwnerId != userId) {
                                    continue
                                }

                                // Takes the first usable field in the order path, url, image,
                                // photo. A blank value or the text "null" counts as absent, and an
                                // item with no usable field is dropped.
                                val path = item.optString("path").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                                    ?: item.optString("url").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                                    ?: item.optString("image").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                                    ?: item.optString("photo").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                                if (path != null) photosList.add(path)
                            } else if (item != null) {
                                // Items that are not objects, such as plain strings or numbers,
                                // are kept as their trimmed text unless they are blank or the text
                                // "null".
                                val str = item.toString().trim()
                                if (str.isNotBlank() && !str.equals("null", ignoreCase = true)) {
                                    photosList.add(str)
                                }
                            }
                        }
                    }
                    emit(NetworkResult.Success(photosList))
                } else {
                    // The fallback text applies when the body did not parse or has no "message".
                    val msg = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "Unable to load gallery photos."
                    emit(NetworkResult.Error(msg, statusCode))
                }
            } else {
                // Non-2xx replies and blank bodies get this fixed message, with no parsing of the
                // error body and no isUnauthorized flag.
                emit(NetworkResult.Error("Failed to load gallery photos.", statusCode))
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error loading gallery photos."))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * The flow body is entirely in emitDeleteGalleryPhoto, which gets this repository; only the
     * move to Dispatchers.IO happens here.
     */
    fun deleteGalleryPhoto(photoPath: String): Flow<NetworkResult<String>> =
        flow { emitDeleteGalleryPhoto(photoPath, this@ProfileOnboardingRepository) }.flowOn(Dispatchers.IO)

    /**
     * Follows the same steps as getProfileIdentity, without the log line and with a single
     * fallback message for every failure status.
     */
    fun getInterests(): Flow<NetworkResult<InterestsResponseData>> = flow {
        emit(NetworkResult.Loading)
        try {
            val response = apiService.getInterests()
            val statusCode = response.code()
            val rawBodyString = try {
                if (response.isSuccessful) {
                    response.body()?.string()
                } else {
                    response.errorBody()?.string()
                }
            } catch (e: Exception) {
                null
            }

            val contentType = response.headers()["Content-Type"]

            if (response.isSuccessful && !rawBodyString.isNullOrBlank()) {
                // A non-blank 2xx body that is not valid JSON throws here and is reported as
                // "Network error loading interests."
                val json = JSONObject(rawBodyString)
                val success = json.optBoolean("success", true)

                if (success) {
                    emit(NetworkResult.Success(InterestsResponseData.fromJson(json)))
                } else {
                    val msg = json.optString("message", "Unable to load interests.")
                    emit(NetworkResult.Error(msg, statusCode))
                }
            } else {
                val safeError = SafeApiException.parseFromRaw(
                    statusCode = statusCode,
                    contentType = contentType,
                    rawBody = rawBodyString,
                    fallbackMessage = "Unable to load campus interests."
                )
                emit(
                    NetworkResult.Error(
                        userMessage = safeError.userMessage,
                        statusCode = statusCode,
                        isUnauthorized = statusCode == 401,
                        safeData = safeError.safeResponseData
                    )
                )
            }
        } catch (e: Exception) {
            emit(NetworkResult.Error("Network error loading interests."))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Like deleteGalleryPhoto, this hands the flow body to emitSaveInterests with this repository
     * and only adds the IO dispatcher.
     */
    fun saveInterests(interestIds: List<Long>): Flow<NetworkResult<String>> =
        flow { emitSaveInterests(interestIds, this@ProfileOnboardingRepository) }.flowOn(Dispatchers.IO)
}
