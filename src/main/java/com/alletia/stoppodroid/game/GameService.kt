/*
 * Declares the Retrofit call that posts a contest entry with name, mail and phone as form fields
 * to contest/send.
 */
package com.alletia.stoppodroid.game

import com.alletia.mobappi.datamanager.responses.BaseResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import java.util.Locale

interface GameService {

	/**
	 * An omitted lang sends the device locale's language at call time.
	 */
	@FormUrlEncoded
	@POST("contest/send")
	fun sendContest(
			@Field("strName") strName: String,
			@Field("strMail") strMail: String,
			@Field("strPhone") strPhone: String,
			@Field("lang") lang: String = Locale.getDefault().language,
			@Field("ver") ver: String = "3.0.4"
	): Call<BaseResponse>

}
