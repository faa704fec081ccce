package com.example.core.api

import com.example.data.model.CheckUsernameResponse
import com.example.data.model.ForgotPasswordRequest
import com.example.data.model.LoginRequest
import com.example.data.model.PostActionRequest
import com.example.data.model.ReportUserRequest
import com.example.data.model.ResetPasswordRequest
import com.example.data.model.SaveInterestsRequest
import com.example.data.model.SaveProfileIdentityRequest
import com.example.data.model.SaveProfileRequest
import com.example.data.model.SendDirectMessageRequest
import com.example.data.model.SendSecretCrushRequest
import com.example.data.model.ToggleDiscoverableRequest
import com.example.data.model.UserIdRequest
import com.example.data.model.VerifyResetOtpRequest
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The backend's HTTP JSON API; paths are relative to the base URL ending in api/.
 */
interface CrushApiService {

    // ---- Auth and password recovery ----

    @POST("auth/login.php")
    suspend fun login(@Body request: LoginRequest): Response<ResponseBody>

    @POST("auth/logout.php")
    suspend fun logout(): Response<ResponseBody>

    @GET("auth/me.php")
    suspend fun getCurrentUser(): Response<ResponseBody>

    @GET("profile/status.php")
    suspend fun getProfileStatus(): Response<ResponseBody>

    @POST("auth/forgot-password.php")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): Response<ResponseBody>

    @POST("auth/verify-reset-otp.php")
    suspend fun verifyResetOtp(@Body request: VerifyResetOtpRequest): Response<ResponseBody>

    @POST("auth/reset-password.php")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<ResponseBody>

    // ---- Onboarding ----

    @GET("profile/identity.php")
    suspend fun getProfileIdentity(): Response<ResponseBody>

    @GET("profile/check-username.php")
    suspend fun checkUsername(@Query("username") username: String): Response<CheckUsernameResponse>

    @POST("profile/identity.php")
    suspend fun saveProfileIdentity(@Body request: SaveProfileIdentityRequest): Response<ApiMessageResponse>

    @POST("profile/update.php")
    suspend fun saveProfile(@Body request: SaveProfileRequest): Response<ApiMessageResponse>

    @Multipart
    @POST("profile/upload-photo.php")
    suspend fun uploadProfilePhoto(@Part file: MultipartBody.Part): Response<ApiMessageResponse>

    @Multipart
    @POST("profile/gallery/upload.php")
    suspend fun uploadGalleryPhoto(@Part file: MultipartBody.Part): Response<ApiMessageResponse>

    @GET("profile/gallery/list.php")
    suspend fun getGalleryPhotos(@Query("user_id") userId: Long?): Response<ResponseBody>

    @POST("profile/gallery/delete.php")
    suspend fun deleteGalleryPhoto(@Body body: Map<String, String>): Response<ResponseBody>

    @GET("interests/list.php")
    suspend fun getInterests(): Response<ResponseBody>

    @POST("interests/save.php")
    suspend fun saveInterests(@Body request: SaveInterestsRequest): Response<ResponseBody>

    // ---- College verification ----

    @POST("college/send-otp.php")
    suspend fun sendCollegeOtp(@Body body: Map<String, String>): Response<ResponseBody>

    @POST("college/verify-otp.php")
    suspend fun verifyCollegeOtp(@Body body: Map<String, String>): Response<ResponseBody>

    // ---- Feed, posts, discover, badges ----

    @GET("posts/feed.php")
    suspend fun getFeed(@Query("before_id") beforeId: Long?, @Query("limit") limit: Int): Response<ResponseBody>

    /** action: like, save, comment, delete or report. */
    @POST("posts/{action}.php")
    suspend fun postAction(
        @Path("action") action: String,
        @Body request: PostActionRequest
    ): Response<ResponseBody>

    @Multipart
    @POST("posts/create.php")
    suspend fun createPost(@Part parts: List<MultipartBody.Part>): Response<ResponseBody>

    @GET("users/discover.php")
    suspend fun discoverUsers(@Query("q") query: String?): Response<ResponseBody>

    @GET("activity/badges.php")
    suspend fun getActivityBadges(): Response<ResponseBody>

    // ---- Profiles, follows, crushes and matches ----

    @POST("crush/send.php")
    suspend fun sendSecretCrush(@Body request: SendSecretCrushRequest): Response<ResponseBody>

    @GET("matches/list.php")
    suspend fun getMatchesList(): Response<ResponseBody>

    @POST("users/block.php")
    suspend fun blockUser(@Body request: UserIdRequest): Response<ResponseBody>

    @POST("users/report.php")
    suspend fun reportUser(@Body request: ReportUserRequest): Response<ResponseBody>

    @GET("users/profile.php")
    suspend fun getPublicProfile(@Query("user_id") userId: Long): Response<ResponseBody>

    /** list is followers or following. */
    @GET("users/{list}.php")
    suspend fun getFollowList(@Path("list") list: String, @Query("user_id") userId: Long?): Response<ResponseBody>

    /** action is follow or unfollow. */
    @POST("users/{action}.php")
    suspend fun followAction(@Path("action") action: String, @Body request: UserIdRequest): Response<ResponseBody>

    // ---- Messages and notifications ----

    @GET("notifications/list.php")
    suspend fun getNotifications(): Response<ResponseBody>

    @POST("notifications/mark-read.php")
    suspend fun markNotificationsRead(): Response<ResponseBody>

    @GET("messages/conversations.php")
    suspend fun getConversations(): Response<ResponseBody>

    @GET("messages/thread.php")
    suspend fun getDirectThread(@Query("user_id") userId: Long): Response<ResponseBody>

    @POST("messages/send.php")
    suspend fun sendDirectMessage(@Body request: SendDirectMessageRequest): Response<ResponseBody>

    @POST("messages/mark-read.php")
    suspend fun markDirectChatRead(@Body request: UserIdRequest): Response<ResponseBody>

    // ---- Stories ----

    @GET("stories/feed.php")
    suspend fun getStoriesFeed(): Response<ResponseBody>

    @Multipart
    @POST("stories/create.php")
    suspend fun createStory(@Part parts: List<MultipartBody.Part>): Response<ResponseBody>

    /** Body {"story_id"}; action is view, like, unlike or delete. */
    @POST("stories/{action}.php")
    suspend fun storyAction(@Path("action") action: String, @Body body: Map<String, Long>): Response<ResponseBody>

    @GET("stories/engagement.php")
    suspend fun getStoryEngagement(@Query("story_id") storyId: Long): Response<ResponseBody>

    // ---- Settings ----

    @POST("profile/toggle-discoverable.php")
    suspend fun toggleDiscoverability(@Body request: ToggleDiscoverableRequest): Response<ResponseBody>

    @GET("users/blocked.php")
    suspend fun getBlockedUsers(): Response<ResponseBody>

    @POST("users/unblock.php")
    suspend fun unblockUser(@Body request: UserIdRequest): Response<ResponseBody>
}
