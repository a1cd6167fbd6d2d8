/*
 * Lists each reminder with the request code for its alarm and the ID for its posted notification.
 */
package com.milato.eyespy.data

enum class ReminderKind(val requestCode: Int, val notificationId: Int) {
    Evening(1101, 2101),
    Overdue(1102, 2102),
    Morning(1103, 2103),
    Replacement(1104, 2104),
    Rebooking(1105, 2105),
    NightGuardOne(1106, 2106),
    NightGuardTwo(1107, 2107),
    NightGuardSnooze(1108, 2108)
}
