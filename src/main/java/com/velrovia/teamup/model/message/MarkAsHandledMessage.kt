/*
 * Lets a message report whether someone has already handled it.
 */
package com.velrovia.teamup.model.message

interface MarkAsHandledMessage {
    val isMarkedAsHandled: Boolean
}
