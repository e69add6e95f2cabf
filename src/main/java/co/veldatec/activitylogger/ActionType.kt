/*
 * Lists the kinds of action a scheduled automation can carry. AutomationRunner switches on each
 * value, and AutomationStore saves each by name and reads unknown names back as LOG_MARKER.
 */
package co.veldatec.activitylogger

/** What an automation does when it fires. */
enum class ActionType {
    INTENT,        // startActivity via a static Intent (action + optional data URI or package)
    USSD,          // dial a *code#; sends via ACTION_CALL when the permission is held
    FLASHLIGHT,    // torch on/off (camera2 setTorchMode)
    LOCK_SCREEN,   // lock via the device-policy-admin grant
    NOTIFY,        // raise a system notification
    LOG_MARKER,    // write a marker line into the qLog log on each run
    SHELL,         // run a command and log its exit (limited by Android's sandbox)
}
