package com.taptap.payment.checkout.page.pay.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import com.taptap.payment.checkout.R

/**
 * Asks whether the payment went through: [onConfirm] when the user says it did, [onCancel] when
 * not. Only the two buttons close it.
 */
class ConfirmPaymentDialog(
    context: Context,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tc_dialog_confirm_payment)
        setCancelable(false)
        findViewById<View>(R.id.confirm).setOnClickListener {
            dismiss()
            onConfirm()
        }
        findViewById<View>(R.id.cancel).setOnClickListener {
            dismiss()
            onCancel()
        }
    }
}
