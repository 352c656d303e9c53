/*
 * Keeps the signed-in user's profile (email, display name, expiry, license, status and master
 * account) in BehaviorSubjects and exposes them as observables. The constructor subscribes to the
 * update observables, and each update is routed through a setter into its subject. On logout, or
 * on a direct call to reset, the update subscriptions are disposed, every subject is completed and
 * replaced, and the update subscriptions are made again. Email is also saved to preferences, so it
 * carries over into the new subjects.
 */
package calrimex.domain.managers

import calrimex.domain.mapping.ProfileManagerUpdateObservable
import calrimex.util.logger.DLogger
import calrimex.util.logger.DLoggerWrapper
import calrimex.util.rx.RefreshableCompositeDisposable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject

class ProfileManager constructor(
    private val updateObservables: ProfileManagerUpdateObservable,
    private val sessionManager: SessionManager,
    private val preferencesManager: PreferencesManager
) : DLoggerWrapper {
    enum class Status {
        ACTIVE, NEW, DELETED, BANNED
    }

    enum class License {
        FREE, TRIAL, STARTER, LITE, PRO
    }

    /**
     * Holds the subscriptions made in subscribeToUpdates; it is disposed in
     * disposeUpdateSubscriptions and filled again by reset.
     */
    private val refreshableDisposables = RefreshableCompositeDisposable(true)
    /**
     * Holds only the logout subscription, kept apart so that reset does not dispose it.
     */
    private val loginDisposables = CompositeDisposable()

    /**
     * Starts from the saved email, so observers get it before any update arrives and again after
     * reset.
     */
    private var emailSubject: BehaviorSubject<String> =
        BehaviorSubject.createDefault(preferencesManager.get("email"))
    private var displayNameSubject: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    /**
     * These three subjects have no default, so observers of them, remainingDaysObservable and
     * isActive get nothing until the first value is set.
     */
    private var dateOfExpireSubject: BehaviorSubject<Long> = BehaviorSubject.create()
    private var licenseSubject: BehaviorSubject<License> = BehaviorSubject.create()
    private var statusSubject: BehaviorSubject<Status> = BehaviorSubject.create()
    private var masterSubject: BehaviorSubject<String> = BehaviorSubject.createDefault("")

    init {
        subscribeToUpdates(updateObservables)
    }

    /**
     * Each getter returns the subject current at the time of the call; after reset, earlier
     * observers receive onComplete and must read the property again to follow the new subject.
     */
    val emailObservable: Observable<String>
        get() = emailSubject
    val displayNameObservable: Observable<String>
        get() = displayNameSubject
    val licenseObservable: Observable<License>
        get() = licenseSubject
    val activeObservable: Observable<Boolean>
        get() = statusSubject.map { it == Status.ACTIVE }
    val masterObservable: Observable<String>
        get() = masterSubject
    /**
     * Divides the expiry value by 86400 and rounds, e.g. 129600 gives 1.5, which rounds to 2. A
     * positive count passes through. Because && binds tighter than ||, a zero or negative count
     * also passes through when the license is FREE and master is blank. Every other case gives 0,
     * e.g. -3 with PRO gives 0 but -3 with FREE and no master gives -3.
     */
    val remainingDaysObservable: Observable<Int>
        get() = Observable.combineLatest(
            dateOfExpireSubject.map { Math.round(it.toDouble() / (60 * 60 * 24)).toInt() },
            licenseObservable,
            masterObservable,
            Function3<Int, License, String, Int>
            { expire, license, master ->
                if (expire > 0 || license == License.FREE && master.isBlank()) expire
                else 0
            }).distinctUntilChanged()

    fun reset() {
        loggerTag
        if (isDebugEnabled) {
            DLogger
        }

        // Update subscriptions are stopped first so that nothing is pushed into the subjects while
        // they are being completed and replaced.
        disposeUpdateSubscriptions()

        // finish all observables
        emailSubject.onComplete()
        displayNameSubject.onComplete()
        dateOfExpireSubject.onComplete()
        licenseSubject.onComplete()
        statusSubject.onComplete()
        masterSubject.onComplete()

        // replace the completed subjects with fresh ones
        emailSubject = BehaviorSubject.createDefault(preferencesManager.get("email"))
        displayNameSubject = BehaviorSubject.createDefault("")
        dateOfExpireSubject = BehaviorSubject.create()
        licenseSubject = BehaviorSubject.create()
        statusSubject = BehaviorSubject.create()
        masterSubject = BehaviorSubject.createDefault("")

        // Subscribes again to the same update source, now feeding the fresh subjects.
        subscribeToUpdates(updateObservables)
    }

    fun setEmail(email: String) {
        loggerTag
        if (isDebugEnabled) {
            DLogger
        }
        // Saved before it is emitted, so the value read back by reset already matches the last
        // email set.
        preferencesManager.save("email", email)
        emailSubject.onNext(email)
    }

    fun setDisplayName(displayName: String) {
        loggerTag
        if (isDebugEnabled) {
            DLogger
        }
        displayNameSubject.onNext(displayName)
    }

    fun setDateOfExpire(dateOfExpire: Long) {
        loggerTag
        if (isDebugEnabled) {
            DLogger
        }
        dateOfExpireSubject.onNext(dateOfExpire)
    }

    fun setLicense(license: License) {
        licenseSubject.onNext(license)
        loggerTag
        if (isDebugEnabled) {
            DLogger
        }
    }

    fun setStatus(status: Status) {
        statusSubject.onNext(status)
        loggerTag
        if (isDebugEnabled) {
            DLogger
        }
    }

    fun setSlave(email: String) {
        masterSubject.onNext(email)
        loggerTag
        if (isDebugEnabled) {
            DLogger
        }
    }


    /**
     * Routes each update stream to its setter. No error handler is given, so an upstream error
     * goes to RxJava's global error handler. Calling this outside init and reset adds a second
     * subscription per stream.
     */
    fun subscribeToUpdates(observables: ProfileManagerUpdateObservable) {
        loggerTag
        if (isDebugEnabled) {
            DLogger
        }
        refreshableDisposables.addAll(

            observables.displayNameObservable
                .doOnNext {
                    loggerTag
                    if (isDebugEnabled) {
                        DLogger
                    }
                }
                .subscribe(this::setDisplayName),

            observables.emailObservable
                .doOnNext {
                    loggerTag
                    if (isDebugEnabled) {
                        DLogger
                    }
                }
                .subscribe(this::setEmail),

            observables.dateOfExpireObservable
                .subscribe(this::setDateOfExpire),

            observables.licenseObservable
                .doOnNext {
                    loggerTag
                    if (isDebugEnabled) {
                        DLogger
                    }
                }
                .subscribe(this::setLicense),

            observables.statusObservable
                .doOnNext {
                    loggerTag
                    if (isDebugEnabled) {
                        DLogger
                    }
                }
                .subscribe(this::setStatus),

            observables.masterObservable
                .doOnNext {
                    loggerTag
                    if (isDebugEnabled) {
                        DLogger
                    }
                }
                .subscribe(this::setSlave)

        )
    }

    /**
     * Waits for the first status. If the subject completes through reset before any status
     * arrives, the Single fails with NoSuchElementException.
     */
    val isActive: Single<Boolean> get() = activeObservable.take(1).singleOrError()

    fun disposeUpdateSubscriptions() {
        loggerTag
        if (isDebugEnabled) {
            DLogger
        }
        refreshableDisposables.dispose()
    }

    /**
     * Only LOGOUT triggers reset; other login states are filtered out.
     */
    fun subscribeOnLoginObservable() {
        sessionManager.loginObservable
            .filter { it == SessionManager.LoginState.LOGOUT }
            .subscribe {
                reset()
            }.addTo(loginDisposables)
    }

    fun unsubscribeOnLoginObservable() {
        loginDisposables.dispose()
    }

    companion object

}
