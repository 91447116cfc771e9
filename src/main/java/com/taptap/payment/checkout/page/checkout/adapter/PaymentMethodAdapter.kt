/*
 * Runs the checkout list as a RecyclerView adapter. It maps each PaymentItem in dataList to one of
 * four row kinds (product detail, payment channel, "view all" entry, offer) and binds it. Full
 * binds go through the two-argument onBindViewHolder. notifyPrice and notifyPaymentChannelCheck
 * instead post payload updates, which the three-argument overload turns into a price refresh or a
 * checkbox toggle without rebinding the rest of the row. Channel and view-all rows keep the item
 * and position from their last bind and pass clicks to the OnItemClickListener. setList replaces
 * the whole list and redraws every row.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.net.entity.OfferEntity
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.protocol.R as ProtocolR
import com.taptap.payment.protocol.bean.TapTapPriceBean

class PaymentMethodAdapter(
    val dataList: MutableList<PaymentItem> = mutableListOf(),
    private val itemClickListener: OnItemClickListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Item kinds not listed here get -1, which onCreateViewHolder turns into an empty
     * NotSupportedViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (dataList[position]) {
            is ProductEntity -> TYPE_PRODUCT_DETAIL
            is PaymentMethodWrapper -> TYPE_PAYMENT_CHANNEL
            is PaymentViewAllChannelEntity -> TYPE_PAYMENT_VIEW_ALL_CHANNEL
            is OfferEntity -> TYPE_PAYMENT_OFFER
            else -> -1
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Only a bind without payloads runs the full two-argument bind (setData, with its tracking
        // call); a payload update applies just the price or selection below.
        if (payloads.isEmpty()) super.onBindViewHolder(holder, position, payloads)
        // This block runs after a full bind too, re-applying the same price or selection. With a
        // payload it is the only work done. For example, notifyPrice's payload leads only to
        // updatePrice.
        if (holder is PaymentProductDetailViewHolder) {
            (dataList[position] as? ProductEntity)?.let { data ->
                holder.updatePrice(data)
            }
        } else if (holder is PaymentMethodViewHolder) {
            (dataList[position] as? PaymentMethodWrapper)?.let { data ->
                holder.setSelected(data)
            }
        }
    }

    /**
     * The payload object is never read. The payload path reads dataList[position] again, so the
     * wrapper's selected flag must already be updated in dataList before this call.
     */
    fun notifyPaymentChannelCheck(position: Int, paymentChannelEntity: PaymentMethodWrapper) {
        notifyItemChanged(position, paymentChannelEntity)
    }

    /**
     * Only the first ProductEntity in the list is updated. If the list has none, nothing changes
     * and no row is notified.
     */
    fun notifyPrice(price: TapTapPriceBean) {
        dataList.forEachIndexed { index, data ->
            if (data is ProductEntity) {
                //更新配置价格
                data.formatPrice = price.formatPrice
                // A zero discount hides the struck-through price. For example, discountRate 0
                // stores null, so updatePrice hides the view. discountRate 20 stores
                // originalPrice, which is then shown crossed out.
                data.originPrice =
                    if (price.discountRate == 0) null else price.originalPrice
                notifyItemChanged(index, data)
                // forEachIndexed is inline, so this returns from notifyPrice itself and stops the
                // scan.
                return
            }
        }
    }


    /**
     * Each as? cast skips binding when the item at this position does not match the holder's type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PaymentProductDetailViewHolder) {
            (dataList[position] as? ProductEntity)?.let { data ->
                holder.setData(data)
            }
        } else if (holder is PaymentMethodViewHolder) {
            (dataList[position] as? PaymentMethodWrapper)?.let { data ->
                holder.setData(data, position)
            }
        } else if (holder is PaymentViewAllChannelViewHolder) {
            (dataList[position] as? PaymentViewAllChannelEntity)?.let { data ->
                holder.setData(data, position)
            }
        } else if (holder is PaymentOfferViewHolder) {
            (dataList[position] as? OfferEntity)?.let { data ->
                holder.setData(data)
            }
        }
    }

    /**
     * Each inflate uses attachToRoot = false, so the view has no parent and rootView is the
     * inflated view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // The product row is built in code rather than inflated. Its own init sets
            // MATCH_PARENT width and WRAP_CONTENT height.
            TYPE_PRODUCT_DETAIL -> PaymentProductDetailViewHolder(
                PaymentProductDetailView(
                    context = parent.context
                )
            )

            TYPE_PAYMENT_CHANNEL -> PaymentMethodViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.tc_payment_channel_item, parent, false).rootView
            )

            TYPE_PAYMENT_VIEW_ALL_CHANNEL -> PaymentViewAllChannelViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.tc_payment_view_all_channel, parent, false).rootView
            )

            TYPE_PAYMENT_OFFER -> PaymentOfferViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.tc_payment_offer_detail_item, parent, false).rootView
            )

            else -> NotSupportedViewHolder(View(parent.context))
        }
    }

    /**
     * Copies into the existing list, so anyone holding dataList sees the new contents.
     */
    fun setList(dataList: List<PaymentItem>) {
        this.dataList.clear()
        this.dataList.addAll(dataList)
        notifyDataSetChanged()
    }

    /**
     * setData fills the whole view on a full bind. updatePrice serves the price-only payload from
     * notifyPrice.
     */
    inner class PaymentProductDetailViewHolder(private val v: PaymentProductDetailView) :
        RecyclerView.ViewHolder(v) {
        fun setData(productEntity: ProductEntity) {
            v.update(productEntity)
        }

        fun updatePrice(productEntity: ProductEntity) {
            v.updatePrice(productEntity.formatPrice, productEntity.originPrice)
        }
    }

    inner class PaymentMethodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val channelName: TextView = itemView.findViewById(R.id.channel_name)
        private val channelIcon: ImageView = itemView.findViewById(R.id.channel_icon)
        private val channelHint: TextView = itemView.findViewById(R.id.channel_hint)
        private val over: View = itemView.findViewById(R.id.over)
        private val checkChannel: View = itemView.findViewById(R.id.check_channel)
        /**
         * Both fields are set by setData. A click before the first bind finds data null and is
         * ignored.
         */
        private var data: PaymentMethodWrapper? = null
        private var position: Int = -1

        init {
            // The position passed on is the one stored at the last full bind, not one looked up at
            // click time.
            itemView.setOnClickListener { v ->
                data?.let {
                    itemClickListener.onPaymentChannelClick(v, it, position)
                }
            }
        }

        /**
         * Restores the normal look and re-enables the row, undoing setUnavailableChannel when a
         * recycled holder is rebound.
         */
        private fun setAvailableChannel() {
            channelName.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    ProtocolR.color.tc_TapInternational_Color_PrimaryWhite
                )
            )
            channelHint.visibility = View.GONE
            over.visibility = View.GONE
            itemView.isEnabled = true
            checkChannel.background = ContextCompat.getDrawable(
                itemView.context,
                R.drawable.tc_payment_channel_checkbox_bg
            )
        }

        /**
         * Greys the name, shows the overlay and disables the row. A disabled view does not perform
         * clicks from touch, so the listener is not called for this row.
         */
        private fun setUnavailableChannel() {
            channelName.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    ProtocolR.color.tc_TapInternational_Color_Black40
                )
            )
            channelHint.visibility = View.GONE
            over.visibility = View.VISIBLE
            itemView.isEnabled = false
            checkChannel.background = ContextCompat.getDrawable(
                itemView.context,
                R.drawable.tc_payment_channel_checkbox_gray
            )
        }

        /**
         * Every full bind, including a rebind after scrolling back, calls the tracking event again
         * for this method.
         */
        fun setData(paymentChannelEntity: PaymentMethodWrapper, position: Int) {
            this.data = paymentChannelEntity
            this.position = position
            channelName.text = paymentChannelEntity.paymentMethod.text
            val url = paymentChannelEntity.paymentMethod.icon ?: ""
            channelIcon.load(url)
            // Selection is applied before the availability styling. Only the availability styling
            // swaps the checkbox background.
            setSelected(paymentChannelEntity)
            if (paymentChannelEntity.enabled) {
                setAvailableChannel()
            } else {
                setUnavailableChannel()
            }

            CheckOutBusinessTrack.CheckoutPage.viewPaymentMethod(paymentChannelEntity.paymentMethod.method)
        }

        /**
         * Also called alone by the payload bind. It only flips the selected state of the
         * check_channel view, which is the same view as checkChannel.
         */
        fun setSelected(paymentChannelEntity: PaymentMethodWrapper) {
            itemView.findViewById<View>(R.id.check_channel).isSelected = paymentChannelEntity.selected
        }

    }

    /**
     * Shows nothing item-specific. It only records the item and position for the click callback
     * and reports a fixed tracking name on each full bind.
     */
    inner class PaymentViewAllChannelViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private var data: PaymentViewAllChannelEntity? = null
        private var position: Int = -1

        init {
            itemView.setOnClickListener { v ->
                data?.let {
                    itemClickListener.onViewAllPaymentChannelClick(v, it, position)
                }
            }
        }

        fun setData(paymentViewAllChannelEntity: PaymentViewAllChannelEntity, position: Int) {
            this.data = paymentViewAllChannelEntity
            this.position = position

            CheckOutBusinessTrack.CheckoutPage.viewPaymentMethod("view_all_payment_methods")
        }
    }

    /**
     * Puts the offer into the string resource with a percent sign. For example, offer 10 becomes
     * "10%" in the formatted text.
     */
    inner class PaymentOfferViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun setData(offerEntity: OfferEntity) {
            itemView.findViewById<TextView>(R.id.offer_text).text =
                String.format(
                    itemView.context.getString(R.string.tc_page_payment_offer_detail),
                    "${offerEntity.offer}%"
                )
        }

    }

    /**
     * An empty View holder for unknown view types, so onCreateViewHolder always returns something.
     */
    class NotSupportedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The host's click callbacks. The position is the one from the row's last full bind.
     */
    interface OnItemClickListener {
        fun onPaymentChannelClick(
            view: View,
            data: PaymentMethodWrapper,
            position: Int
        )

        fun onViewAllPaymentChannelClick(
            view: View,
            data: PaymentViewAllChannelEntity,
            position: Int
        )
    }

    /**
     * TapLinearItemDecoration also reads TYPE_PAYMENT_VIEW_ALL_CHANNEL, to skip drawing a divider
     * under that row.
     */
    companion object {
        const val TYPE_PRODUCT_DETAIL = 0
        const val TYPE_PAYMENT_CHANNEL = 2
        const val TYPE_PAYMENT_VIEW_ALL_CHANNEL = 4
        const val TYPE_PAYMENT_OFFER = 5
    }
}
