/*
 * Defines a fixed catalogue of analytics events and logs them through FirebaseAnalytics. Each
 * Event constant supplies a numeric id and a name string through the IFirebaseEvents contract.
 * setFirebaseAnalytics must run before addFirebaseEvent, which packs the id and name into a Bundle
 * and logs the event under that name.
 */
package calrimex.presentation.managers

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseManager {

    /**
     * Assigned only through setFirebaseAnalytics. CalriMexManager builds this class without
     * supplying an instance, so addFirebaseEvent throws UninitializedPropertyAccessException until
     * the setter has been called.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * The ids run from 1 to 20 in declaration order. The logged name comes from eventInfo, not the
     * constant name, and they can differ: LOGOUT logs "sign_out" and OPEN_HELP logs
     * "tutorial_begin".
     */
    enum class Event : FirebaseManager.IFirebaseEvents {
        LOGIN_SUCCESS {
            override val eventID: Int
                get() = 1
            override val eventInfo: String
                get() = "login_success"
        },
        LOGIN_FAIL {
            override val eventID: Int
                get() = 2
            override val eventInfo: String
                get() = "login_fail"
        },
        MOVE_TO_SIGN_UP_LINK {
            override val eventID: Int
                get() = 3
            override val eventInfo: String
                get() = "signup_link"
        },
        OPEN_CLIENTS {
            override val eventID: Int
                get() = 4
            override val eventInfo: String
                get() = "open_clients"
        },
        OPEN_COMPUTERS {
            override val eventID: Int
                get() = 5
            override val eventInfo: String
                get() = "open_computers"
        },
        PROFILE_OPEN {
            override val eventID: Int
                get() = 6
            override val eventInfo: String
                get() = "profile_open"
        },
        LOGOUT {
            override val eventID: Int
                get() = 7
            override val eventInfo: String
                get() = "sign_out"
        },
        ADD_CLIENT {
            override val eventID: Int
                get() = 8
            override val eventInfo: String
                get() = "add_client"
        },
        ADD_COMPUTER {
            override val eventID: Int
                get() = 9
            override val eventInfo: String
                get() = "add_computers"
        },
        CONNECT_TO_DEMO {
            override val eventID: Int
                get() = 10
            override val eventInfo: String
                get() = "demo_begin"
        },
        CONNECT_TO_CLIENT {
            override val eventID: Int
                get() = 11
            override val eventInfo: String
                get() = "client_session_begin"
        },
        CONNECT_TO_COMPUTER {
            override val eventID: Int
                get() = 12
            override val eventInfo: String
                get() = "computer_session_begin"
        },
        OPEN_HELP {
            override val eventID: Int
                get() = 13
            override val eventInfo: String
                get() = "tutorial_begin"
        },
        CLOSE_HELP {
            override val eventID: Int
                get() = 14
            override val eventInfo: String
                get() = "tutorial_complete"
        },
        NEXT_HELP_SLIDE {
            override val eventID: Int
                get() = 15
            override val eventInfo: String
                get() = "next_tutorial_slide"
        },
        PREV_HELP_SLIDE {
            override val eventID: Int
                get() = 16
            override val eventInfo: String
                get() = "prev_tutorial_slide"
        },
        ADD_COMPUTER_ERROR {
            override val eventID: Int
                get() = 17
            override val eventInfo: String
                get() = "add_computer_error"
        },
        ADD_CLIENT_ERROR {
            override val eventID: Int
                get() = 18
            override val eventInfo: String
                get() = "add_client_error"
        },
        CLOSE_ADD_CLIENT_DIALOG {
            override val eventID: Int
                get() = 19
            override val eventInfo: String
                get() = "add_client_dialog_closed"
        },
        CLOSE_ADD_COMPUTER_DIALOG {
            override val eventID: Int
                get() = 20
            override val eventInfo: String
                get() = "add_computer_dialog_closed"
        }
    }

    /**
     * Implemented by Event. addFirebaseEvent accepts only Event, so other implementations of this
     * interface cannot be logged through it.
     */
    interface IFirebaseEvents {
        val eventID: Int
        val eventInfo: String
    }

    /**
     * Example: ADD_COMPUTER produces a bundle with ITEM_ID "9" and CONTENT "add_computers", and is
     * logged as the event "add_computers".
     */
    fun addFirebaseEvent(event: Event){
        val bundle = Bundle()
        // The numeric id is converted to text because it is stored with putString.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, event.eventID.toString())
        bundle.putString(FirebaseAnalytics.Param.CONTENT, event.eventInfo)
        // eventInfo does double duty, serving as the logged event name and as the CONTENT
        // parameter inside the bundle.
        firebaseAnalytics.logEvent(event.eventInfo, bundle)
    }

    /**
     * Can be called again to replace the instance; later events go to the new one.
     */
    fun setFirebaseAnalytics(analytics: FirebaseAnalytics) {
        firebaseAnalytics = analytics
    }
}
