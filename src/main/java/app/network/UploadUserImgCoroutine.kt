/*
 * Wraps the multipart uploadPicture call so callers can pass plain strings: it turns the id, the
 * token and a signature computed from a sorted map into text/plain parts.
 */
package app.network

import com.symetro.passenger.network.ApiResponse

import app.util.RequestSigner

import java.util.SortedMap

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads the user's picture as a multipart request; the signature part is computed from [params].
 */
suspend fun uploadUserImg(
    passengerId: String,
    passengerToken: String,
    params: SortedMap<String, Any>,
    img: MultipartBody.Part
): ApiResponse<Any> {
    // Arguments must follow uploadPicture's parameter order. The signature covers only params, so
    // the id and token are signed only if params also holds them.
    return ApiClient.instance.apiService.uploadPicture(
        passengerId.toRequestBody("text/plain".toMediaTypeOrNull()),
        passengerToken.toRequestBody("text/plain".toMediaTypeOrNull()),
        RequestSigner.sign(params).toRequestBody("text/plain".toMediaTypeOrNull()),
        img
    )
}
