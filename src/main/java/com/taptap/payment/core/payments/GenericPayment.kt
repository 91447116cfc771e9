/*
 * Runs a payment through the "generic" provider by opening a GenericActivity at a URL the server
 * returns, then suspending until a result callback reports the outcome. The host activity is set
 * by register and held weakly, so register must come before processPayment or the checks fail with
 * "Generic context is null". getTradeCreationParams sends device data and the result URL when the
 * trade is created. preparePayment replaces the shared asyncResult before each attempt.
 * processPayment checks the provider params, starts the activity on the main thread, then waits on
 * IO for asyncResult and turns what it gets into a Result.
 */
package com.taptap.payment.core.payments

import android.app.Activity
import android.content.Intent
import com.taptap.payment.core.exception.GenericErrorConvert
import com.taptap.payment.core.initializer.TapPaymentCoreStarter
import com.taptap.payment.protocol.IPayment
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.TapPaymentTechnologyTrack.PaymentDuration
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.DeviceUtils
import com.taptap.sdk.servicemanager.annotation.Service
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

@Service
class GenericPayment : IPayment {

  companion object {
    const val PROVIDER: String = "generic"

    const val ARG_URL_KEY: String = "url"
    const val ARG_TRANSACTION_KEY: String = "order"
    const val ARG_METHOD_KEY: String = "method"
    const val ARG_NEED_AUTH_CODE_KEY: String = "needAuthCode"
    const val ARG_GENERIC_AUTH_KEY_STRING: String = "genericAuthKey"
    const val ARG_ERROR_KEY: String = "error"

    const val TAG: String = "GenericPayment"
    val RESULT_URL: String =
      "com.taptap.payment://${TapPaymentCoreStarter.getPackageName()}/$PROVIDER/result"

  }

  override val provider: String
    get() = GenericPayment.PROVIDER

  /**
   * Held weakly so that holding the payment object does not keep a finished activity alive; get()
   * can return null once the activity is collected.
   */
  private var context: WeakReference<Activity> = WeakReference(null)

  /**
   * Holds one attempt's outcome: null means success, a Throwable means failure. It is shared
   * between the callback set in init and the await in processPayment.
   */
  internal var asyncResult: CompletableDeferred<Throwable?> = CompletableDeferred()

  init {
    // The callback reads the field when it runs, so after preparePayment swaps in a new deferred
    // it completes the new one.
    setGenericResultCallback(object: GenericResultInternalCallback {
      override fun onResult(throwable: Throwable?) {
        asyncResult.complete(throwable)
      }
    })
  }

  private fun checkParams(processPaymentParamsBean: ProcessPaymentParamsBean):
      Result<ProviderParamsBean.Generic> {
    // Missing providerParams and JSON that fails to decode both give null and fail the same way.
    val genericResponse = processPaymentParamsBean.providerParams?.let {
      try {
        TapJson.json.decodeFromJsonElement<ProviderParamsBean.Generic>(it)
      } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
      }
    }
    if (genericResponse == null) {
      PaymentDuration.endType(
        "provider_error",
        "ALIPAY CONTENT is null"
      )
      return Result.failure(
        PaymentException(
          ErrorCode.PAYMENT_PARAMS_ERROR,
          "Generic CONTENT is null, method: ${processPaymentParamsBean.paymentMethod}"
        )
      )
    }

    // A server error string wins over any URL and is turned into a message through
    // GenericErrorConvert.
    genericResponse.error?.also {
      PaymentDuration.endType(
        "provider_error",
        genericResponse.error ?: "",
      )
      return Result.failure(
        PaymentException(
          ErrorCode.PAYMENT_FAILED,
          GenericErrorConvert.explain(context.get(), genericResponse.error ?: "unknown error"),
        )
      )
    }

    if (genericResponse.url == null) {
      val message = "Generic open_url is null"
      PaymentDuration.endType(
        "provider_error",
        message,
      )
      return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, message))
    }

    if (context.get() == null) {
      val message = "Generic context is null"
      PaymentDuration.endType(
        "provider_error",
        message,
      )
      return Result.failure(PaymentException(ErrorCode.PAYMENT_FAILED, message))
    }

    return Result.success(genericResponse)
  }

  override suspend fun getTradeCreationParams(): TradeCreationParams {
    return TradeCreationParams(deviceData(), RESULT_URL)
  }

  override fun preparePayment() {
    super.preparePayment()
    // Cancelling the old deferred makes an await still in progress throw CancellationException,
    // which becomes PAYMENT_CANCEL. The new deferred keeps a result left from an earlier attempt
    // from being returned at once.
    asyncResult.cancel()
    asyncResult = CompletableDeferred()
  }

  override suspend fun processPayment(
    transaction: TapTapTransaction,
    processPaymentParams: ProcessPaymentParamsBean
  ): Result<TapTapTransaction> {
    val checkResult = checkParams(processPaymentParams)
    if (checkResult.isFailure) {
      return Result.failure(
        checkResult.exceptionOrNull()
          ?: PaymentException(ErrorCode.UNKNOWN, "Generic checkResult failed")
      )
    }
    // Safe to unwrap because the failure case returned above.
    val genericResponse: ProviderParamsBean.Generic = checkResult.getOrThrow()
    withContext(Dispatchers.Main) {

      val intent = Intent(context.get(), GenericActivity::class.java)
      // The extras are set and the activity is started only while the activity is still
      // referenced.
      context.get()?.run {
        intent.putExtra(
          ARG_URL_KEY,
          genericResponse.url
        )
        intent.putExtra(ARG_TRANSACTION_KEY, transaction.transactionId)
        intent.putExtra(
          ARG_METHOD_KEY,
          processPaymentParams.paymentMethod
        )

        // An auth code is asked for only when adding an auto-debit method.
        intent.putExtra(
          ARG_NEED_AUTH_CODE_KEY,
          processPaymentParams.paymentMethodType == PaymentMethodBean.Type.AUTO_DEBIT_ADD
        )
        intent.putExtra(
          ARG_GENERIC_AUTH_KEY_STRING,
          genericResponse.authCodeField ?: "authCode"
        )
        startActivity(
          intent
        )
      }
    }
    // Suspends until the callback completes asyncResult; success returns the same transaction
    // unchanged.
    return withContext(context = Dispatchers.IO) {
      try {
        val exception = asyncResult.await()
        if (exception == null) {
          Result.success(transaction)
        } else {
          throw exception
        }
      } catch (throwable: Throwable) {
        Result.failure(
          if (throwable is PaymentException) {
              throwable
          } else if (throwable is CancellationException) {
              PaymentException(ErrorCode.PAYMENT_CANCEL, "GenericPayment CancellationException")
          }   else {
              PaymentException(ErrorCode.PAYMENT_FAILED, throwable.message ?: "")
          }
        )
      }
    }
  }

  private fun deviceData(): String {
    val map: HashMap<String, String> = HashMap()

    map["osType"] = "ANDROID"
    map["deviceTokenId"] = TapPaymentCoreStarter.getDeviceID()
    map["timeZone"] = TimeZone.getDefault().id
    map["deviceBrand"] = DeviceUtils.getDeviceBrand()
    map["deviceModel"] = DeviceUtils.getDeviceModel()

    // Screen size is added only when an activity is registered; index 0 is stored as height and
    // index 1 as width.
    context.get()?.run {
      val deviceSize = DeviceUtils.getDeviceSize(this)
      map["screenHeight"] = deviceSize[0].toString()
      map["screenWidth"] = deviceSize[1].toString()
    }
    // Gives a flat JSON object of strings such as
    // {"osType":"ANDROID","timeZone":"Asia/Shanghai",...}.
    return Json.encodeToString(map)
  }

  override fun register(activity: android.app.Activity) {
        this.context = WeakReference(activity)
    }
}
