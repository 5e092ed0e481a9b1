/*
 * Retrofit interface for reading and replacing the vault at one server path; paths resolve against
 * the client's base URL, and the Response wrapper leaves status checks to callers.
 */
package com.norlenix.android.api

import com.norlenix.android.model.VaultPutRequest
import com.norlenix.android.model.VaultResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT

interface VaultApi {

    @GET("index.php/apps/norlenix/vault")
    suspend fun getVault(): Response<VaultResponse>

    @PUT("index.php/apps/norlenix/vault")
    suspend fun putVault(@Body request: VaultPutRequest): Response<VaultResponse>
}
