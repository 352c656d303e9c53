/*
 * Runs a SafetyNet reCAPTCHA check from a coroutine and reports the outcome as a ReCaptchaResult.
 * verifyWithCaptcha starts safe browsing, sends the key and suspends in awaitTask, where success
 * and failure listeners resume the same continuation. A blank key throws TokenNotFoundException,
 * while any other failure becomes FAILED with CAPTCHA_FAILURE.
 */
package calrimex.domain.managers

import android.content.Context
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import calrimex.util.exceptions.TokenNotFoundException
import calrimex.util.logger.DLoggerWrapper
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class SafetyManager : DLoggerWrapper {
	
	/**
	 * Each factory sets only the field that matches its outcome: a token for OK, a code for
	 * FAILED.
	 */
	class ReCaptchaResult(val result: CaptchaResult, val token: String = "", val code: Int? = null) {
		
		companion object {
			fun failed(code: Int): ReCaptchaResult {
				return ReCaptchaResult(result = CaptchaResult.FAILED, code = code)
			}
			
			fun ok(token: String): ReCaptchaResult {
				return ReCaptchaResult(result = CaptchaResult.OK, token = token)
			}
		}
		
		enum class CaptchaResult {
			OK, FAILED
		}
		
	}
	
	suspend fun verifyWithCaptcha(context: Context, googleApiToken: String): ReCaptchaResult {
		
		val safetyNetClient = SafetyNet.getClient(context)
		safetyNetClient.initSafeBrowsing()
		
		// This check runs after initSafeBrowsing, so the branch shuts safe browsing down itself
		// before throwing to the caller.
		if (googleApiToken.isBlank()) {
			loggerTag.e("Google API token is empty!")
			safetyNetClient.shutdownSafeBrowsing()
			throw TokenNotFoundException("Google API token is empty!")
		}
		
		try {
			val recaptcha = safetyNetClient.verifyWithRecaptcha(googleApiToken)
			val response = recaptcha.awaitTask()
			loggerTag.d("Human verification success", enabled = isDebugEnabled)
			return ReCaptchaResult.ok(response.tokenResult)
		} catch (e: Exception) {
			e.printStackTrace()
		} finally {
			safetyNetClient.shutdownSafeBrowsing()
		}
		
		return ReCaptchaResult.failed(CAPTCHA_FAILURE)
	}
	
	// Suspends until the task completes, resuming with its result or its failure.
	suspend fun <T : SafetyNetApi.RecaptchaTokenResponse> Task<T>.awaitTask(): T =
		suspendCoroutine<T> { continuation ->
			addOnFailureListener(FailureListener(continuation, this))
			// A task completes only once, so only one of these listeners fires and the
			// continuation is resumed once.
			addOnSuccessListener(SuccessListener(continuation))
		}
	
	inner class FailureListener<T>(
		private val continuation: Continuation<T>,
		task: Task<T>
	) : OnFailureListener {
		
		override fun onFailure(e: Exception) {
			loggerTag.e(e, isDebugEnabled)
			continuation.resumeWithException(e)
		}
		
	}
	
	class SuccessListener<T : SafetyNetApi.RecaptchaTokenResponse>(
		private val continuation: Continuation<T>
	) : OnSuccessListener<T> {
		
		override fun onSuccess(result: T) {
			continuation.resume(result)
		}
	}
	
	companion object {
		const val CAPTCHA_FAILURE = 100
	}
	
}
