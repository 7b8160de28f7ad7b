/*
 * Shows one notification message as a list row: the client in the title, the alarm title as the
 * body, the send time, and a control for marking the message as handled. bind stores the message,
 * with null replaced by the EMPTY sentinel, fills in the texts and then sets the visibility of the
 * handled-by text, the icon and the spinner. A tap on the icon posts a ToggleMarkAsHandled event
 * on the bus and shows the spinner. The spinner stays until a later bind or
 * setMarkedHandledByLoggedInUser runs the state again, and the owner must call
 * setMarkedHandledByLoggedInUser to say whether the logged-in user may undo the mark.
 */
package com.velrovia.teamup.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.velrovia.teamup.R
import com.velrovia.teamup.TeamUpApplication
import com.velrovia.teamup.event.BusProvider
import com.velrovia.teamup.model.Message
import com.velrovia.teamup.util.L
import com.velrovia.teamup.util.Utils

import java.util.Date

/**
 * Message view class for displaying a Medido notification message
 */
class MedidoNotificationMessageView : LinearLayout, MessageAdapter.BindMessage, View.OnClickListener {

    /**
     * Bus event asking to change the handled state of the message with this uuid: true marks it as
     * handled for the logged-in user, and false undoes the mark.
     */
    class ToggleMarkAsHandled(val messageId: String,
                              val markHandledForLoggedInUser: Boolean) {
        override fun toString(): String {
            return "ToggleMarkAsHandled(messageId='$messageId', markHandledForLoggedInUser=$markHandledForLoggedInUser)"
        }
    }

    private val sendTimeDate = Date()

    /**
     * Set only through setMarkedHandledByLoggedInUser, and starts false. onClick uses it to decide
     * between posting an undo and showing a toast that refuses the undo.
     */
    private var handledByLoggedInUser: Boolean = false

    /**
     * Stands for "no message": bind stores it whenever it is given null, and every check in this
     * class compares message against it rather than against null.
     */
    private val EMPTY = Message()
    private var message = EMPTY

    private val headerContainer: RelativeLayout
    private val headerText: TextView
    private val txtHead: TextView
    private val txtBody: TextView
    private val txtHandledBy: TextView
    private val txtDateTime: TextView
    private val txtDebug: TextView? = null
    private val imgMarkAsHandled: ImageView
    private val progressMarkAsHandled: ProgressBar

    constructor(context: Context?) : this(context, null) {}

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.medido_notification_message_entry, this)

        orientation = VERTICAL
        setBackgroundResource(android.R.color.transparent)

        val paddingHorizontal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        val paddingVertical = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)

        headerContainer = findViewById(R.id.header_container)
        headerText = findViewById(R.id.header_text)
        txtHead = findViewById(R.id.text_head)
        txtBody = findViewById(R.id.text_body)
        txtDateTime = findViewById(R.id.text_sub)
        txtHandledBy = findViewById(R.id.text_handled_by)
        imgMarkAsHandled = findViewById(R.id.img_mark_as_handled)
        progressMarkAsHandled = findViewById(R.id.progress_mark_as_handled)

        imgMarkAsHandled.setOnClickListener(this)
    }

    /**
     * A tap does nothing when no message is bound. A handled message can be undone only if
     * handledByLoggedInUser is true, and otherwise a toast names who handled it. An unhandled
     * message is always marked.
     */
    override fun onClick(v: View?) {
        if (message == EMPTY) {
            L.d("Message was null, cannot set marked as handled")

            return
        }

        if (isMarkedAsHandled()) {
            if (handledByLoggedInUser) {
                BusProvider.getBus().post(ToggleMarkAsHandled(message.uuid, false))
                // Passing true forces the spinner and the loading text to show right away, before
                // the bus request finishes.
                this.updateMarkedAsHandledIconState(true)

            } else {
                L.d("Trying to undo Mark as handled, only the user that marked it as handled can do that")
                // The toast prefers the full name, then the raw handledBy id, then a generic text.
                // For example, with handledByFullName empty and handledBy set to "u42", the toast
                // uses the user-id string with "u42".
                val toastText = if (!message.handledByFullName.isNullOrEmpty()) {
                    resources.getString(R.string.medido_notification_already_handled_by_username, message.handledByFullName)
                } else if (!message.handledBy.isNullOrEmpty()) {
                    resources.getString(R.string.medido_notification_already_handled_by_user_id, message.handledBy)
                } else {
                    resources.getString(R.string.medido_notification_already_handled_by_unknown)
                }
                Toast.makeText(context, toastText, Toast.LENGTH_LONG).show()
            }
        } else {
            // Mark as handled for logged in user
            BusProvider.getBus().post(ToggleMarkAsHandled(message.uuid, true))
            this.updateMarkedAsHandledIconState(true)
        }
    }

    /**
     * A null msg becomes EMPTY, so a row reused for a missing message also hides all of the
     * handled-by controls.
     */
    override fun bind(msg: Message?) {
        message = msg ?: EMPTY

        if (message != EMPTY) {
            // Falls back to the unknown-client string when the client name is null or empty. The
            // phone number has no fallback and only picks which title format is used.
            val clientName = if (message.clientName.isNullOrEmpty()) resources.getString(R.string.unknown_client) else message.clientName
            val clientPhone = message.clientPhone  // Optional, no default needed

            // Medido message title contains the client name, and the phone number when one is known
            if (clientPhone.isNullOrEmpty()) {
                txtHead.text = resources.getString(R.string.medido_message_title_with_client_name, clientName)
            } else {
                txtHead.text = resources.getString(R.string.medido_message_title_with_client_name_phone, clientName, clientPhone)
            }
            txtBody.text = message.alarmTitle ?: resources.getString(R.string.empty_message)
            txtHandledBy.text = message.handledBy ?: resources.getString(R.string.handled_by_nobody)

            // Sets the shared Date to the send time, formats it with the application-wide
            // formatter, then resets it to zero.
            sendTimeDate.time = message.sendTime

            txtDateTime.text = TeamUpApplication.get(context).formatterDayMonthHourMinute.format(sendTimeDate)

            sendTimeDate.time = 0

        } else {
            txtHead.setText(R.string.unknown)
            txtDateTime.setText(R.string.unknown)
        }

        // Passes false so that the spinner shows only when the message has a markedAsHandledUpdate
        // pending. This clears a spinner that an earlier tap forced on.
        updateMarkedAsHandledIconState(false)
    }

    /**
     * The branches are checked in this order: with no message, everything is hidden. With a
     * pending update or forceUpdatingState, the spinner and loading text show and the icon is
     * hidden. Otherwise the icon and the handled-by text show, with the icon image and label
     * depending on isMarkedAsHandled.
     */
    private fun updateMarkedAsHandledIconState(forceUpdatingState: Boolean) {
        val canBeMarkedAsHandled = canBeMarkedAsHandled()
        val isUpdatingMarkedAsHandled = message != EMPTY && message.markedAsHandledUpdate != null

        if (message == EMPTY) {
            txtHandledBy.visibility = View.GONE
            imgMarkAsHandled.visibility = View.GONE
            progressMarkAsHandled.visibility = View.GONE

        } else if (isUpdatingMarkedAsHandled || forceUpdatingState) {
            // Updating
            txtHandledBy.visibility = View.VISIBLE
            imgMarkAsHandled.visibility = View.GONE
            progressMarkAsHandled.visibility = View.VISIBLE

            txtHandledBy.setText(R.string.loading)

        } else if (canBeMarkedAsHandled) {
            txtHandledBy.visibility = View.VISIBLE
            imgMarkAsHandled.visibility = View.VISIBLE
            progressMarkAsHandled.visibility = View.GONE

            if (isMarkedAsHandled()) {
                // Set text label of who marked as handled, based on the handledBy* fields of the message
                val userName = if (!message.handledByFullName.isNullOrEmpty()) {
                    message.handledByFullName

                } else if (!message.handledBy.isNullOrEmpty()) {
                    message.handledBy

                } else {
                    context.getString(R.string.unknown_user)
                }
                txtHandledBy.text = context.getString(R.string.handled_by_username, userName)

                imgMarkAsHandled.setImageResource(R.drawable.ic_done_tu_java_24dp)

            } else {
                txtHandledBy.setText(R.string.handled_by_nobody)
                imgMarkAsHandled.setImageResource(R.drawable.ic_done_tu_copper_canyon_24dp)
            }

        } else {
            txtHandledBy.visibility = View.GONE
            imgMarkAsHandled.visibility = View.GONE
            progressMarkAsHandled.visibility = View.GONE
        }
    }

    fun canBeMarkedAsHandled(): Boolean {
        return message != EMPTY
    }

    /**
     * Only checks handledBy for null, so an empty handledBy string still counts as handled and
     * shows the handled icon.
     */
    fun isMarkedAsHandled(): Boolean {
        return message != EMPTY && message.handledBy != null
    }

    /**
     * Re-evaluates the icon state without forcing the spinner, so calling it after a tap also
     * removes the spinner unless an update is pending.
     */
    fun setMarkedHandledByLoggedInUser(handledByLoggedInUser: Boolean) {
        this.handledByLoggedInUser = handledByLoggedInUser

        updateMarkedAsHandledIconState(false)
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
