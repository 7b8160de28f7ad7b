/*
 * Kotlin extensions that shorten common view calls: show a view or remove it from layout, and set
 * click or checked-change listeners through lambdas.
 */
package com.velrovia.teamup

import android.view.View
import android.widget.CompoundButton

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.onClick(action: () -> Unit) {
    setOnClickListener { action() }
}

fun CompoundButton.onCheckedChanged(action: (CompoundButton, Boolean) -> Unit) {
    setOnCheckedChangeListener { button, isChecked -> action(button, isChecked) }
}
