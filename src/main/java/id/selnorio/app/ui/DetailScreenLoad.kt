/*
 * Loads one video by id into video, with loading raised for the duration of the request and error
 * cleared to empty first.
 */
package id.selnorio.app.ui

import androidx.compose.runtime.MutableState

import id.selnorio.app.net.Api

internal suspend fun detailScreenLoad(
    videoId: Long,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    video: MutableState<Api.Video?>,
) {
    loading.value = true
    error.value = ""
    try {
        video.value = Api.video(videoId)
    } catch (e: Exception) {
        // Failures that are not ApiException get a fixed fallback message.
        error.value = (e as? Api.ApiException)?.message ?: "Gagal memuat detail video."
    } finally {
        loading.value = false
    }
}
