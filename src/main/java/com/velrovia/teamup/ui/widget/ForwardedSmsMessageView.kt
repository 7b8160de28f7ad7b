/*
 * Shows one SMS that was forwarded to a team as a vertical list row, with an optional header above
 * it. The constructor inflates the layout, sets fixed padding and looks up the child views once.
 * After that, the owner calls bind with each message and calls showHeader or hideHeader to switch
 * the header.
 */
package com.velrovia.teamup.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.velrovia.teamup.R
import com.velrovia.teamup.TeamUpApplication
import com.velrovia.teamup.model.Message
import com.velrovia.teamup.util.Utils

import java.util.Date

/**
 * Message view class for displaying a SMS forwarded to a team
 */
class ForwardedSmsMessageView : LinearLayout, MessageAdapter.BindMessage {

    /**
     * One Date is kept for reuse: bind sets it to the send time, formats it, then sets it back to
     * zero, so no new Date is made on each bind.
     */
    private val sendTimeDate = Date()

    private val headerContainer: RelativeLayout
    private val headerText: TextView
    private val txtHead: TextView
    private val txtBody: TextView
    private val txtDateTime: TextView

    constructor(context: Context?) : this(context, null) {}

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.forwarded_sms_message_entry, this)

        orientation = VERTICAL
        setBackgroundResource(android.R.color.transparent)

        // Converts dp to pixels and truncates the result, so at density 2.0 the 16dp becomes 32px
        // and the 4dp becomes 8px.
        val paddingHorizontal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        val paddingVertical = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)

        headerContainer = findViewById(R.id.header_container)
        headerText = findViewById(R.id.header_text)
        txtHead = findViewById(R.id.text_head)
        txtBody = findViewById(R.id.text_body)
        txtDateTime = findViewById(R.id.text_sub)
    }

    /**
     * When the message is null, only the head and date texts change to unknown, so the body keeps
     * whatever text an earlier bind left there.
     */
    override fun bind(message: Message?) {
        if (message != null) {
            txtHead.text = resources.getString(R.string.team_received_forwarded_sms, message.senderPhone)
            txtBody.text = message.body ?: resources.getString(R.string.empty_message)
            sendTimeDate.time = message.sendTime

            txtDateTime.text = TeamUpApplication.get(context).formatterDayMonthHourMinute.format(sendTimeDate)

            sendTimeDate.time = 0

        } else {
            txtHead.setText(R.string.unknown)
            txtDateTime.setText(R.string.unknown)
        }
    }

    /**
     * The header container is shown only if it is GONE, and its text comes from
     * Utils.valueOrDefault with an empty-string default.
     */
    override fun showHeader(content: String?) {
        if (headerContainer.visibility == View.GONE) {
            headerContainer.visibility = View.VISIBLE
        }

        headerText.text = Utils.valueOrDefault(content, "")
    }

    override fun hideHeader() {
        if (headerContainer.visibility != View.GONE) {
            headerContainer.visibility = View.GONE
        }
    }
}
