/*
 * Loads checkout data on an IO coroutine, turns it into payment items and publishes Loading,
 * Success or Failed through pageState for the page to collect. Each checkOut call resets the state
 * to Loading, sends the params given to the Factory through CheckOutNet.checkout and, on success,
 * records the response's region id and a copy of the converted list before emitting Success.
 * isSelectedSameRegion therefore compares against the last successful response with a body, not
 * the latest attempt.
 */
package com.taptap.payment.checkout.page.checkout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.CheckOutNet
import com.taptap.payment.checkout.net.bean.CheckoutBean
import com.taptap.payment.checkout.net.convert.PaymentCheckOutResponseConvert
import com.taptap.payment.checkout.net.entity.PaymentItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CheckOutPageViewModel(private val checkOutParams: TapTapCheckOutParams?) : ViewModel() {

    /**
     * StateFlow assignment is thread-safe, so checkOut sets it straight from the IO dispatcher.
     */
    var pageState = MutableStateFlow<UIState>(UIState.Loading)

    private var currentRegionId: String? = null

    var savedRestoreData: MutableList<PaymentItem> = mutableListOf()

    private fun getPaymentItemByCheckOutBean(checkoutBean: CheckoutBean): List<PaymentItem> =
        PaymentCheckOutResponseConvert.convert(checkoutBean)
            .also {
                saveRestoreData(it)
            }

    fun checkOut() {
        pageState.value = UIState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            CheckOutNet.checkout(checkOutParams).onSuccess {
                val data = it?.let {
                    // Left unchanged when the body is null, so an earlier region id survives an
                    // empty response.
                    currentRegionId = it.region.id
                    getPaymentItemByCheckOutBean(it)
                } ?: emptyList()
                pageState.value = UIState.Success(data)
            }
                .onFailure {
                    pageState.value = UIState.Failed(it)
                }
        }
    }

    /**
     * Before any successful load both sides can be null, which counts as the same region.
     */
    fun isSelectedSameRegion(regionId: String?) = currentRegionId == regionId

    fun saveRestoreData(data: List<PaymentItem>) {
        // Clearing first makes each response replace the saved items instead of appending to them.
        savedRestoreData.clear()
        savedRestoreData.addAll(data)
    }

    sealed class UIState {
        object Loading : UIState()
        class Success(val data: List<PaymentItem>) : UIState()
        class Failed(val error: Throwable) : UIState()
    }

    /**
     * Lets the nullable params reach the constructor, which the default no-argument factory cannot
     * do.
     */
    class Factory(private val checkOutParams: TapTapCheckOutParams?) :
        ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CheckOutPageViewModel(checkOutParams) as T
        }
    }
}
