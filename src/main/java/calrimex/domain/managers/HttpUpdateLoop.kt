/*
 * Starts the manager's periodic update pipeline and stores its subscription in
 * keepAliveDisposable.
 */
package calrimex.domain.managers

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

internal class HttpUpdateLoop(val owner: ViewportManager) : () -> Unit {

    override fun invoke() {

        // A null or a disposed subscription both pass this check, so calls made while a loop is
        // running do nothing.
        if (owner.keepAliveDisposable?.isDisposed != false) {
            // Payloads are batched every updateInterval ms and paired with the latest distinct
            // state. They are parsed on the io scheduler and dropped while owner.updateJob is
            // active.
            owner.keepAliveDisposable = Observable.combineLatest(
                    owner.payloadSubject.buffer(ViewportManager.updateInterval, TimeUnit.MILLISECONDS),
                    owner.stateObservable.distinctUntilChanged(),
                    CallsWithStateMapper)
                    .filter(ConnectedFilter)
                    .map(CallsExtractor)
                    .observeOn(Schedulers.io())
                    .map(JsonParseMapper(owner))
                    //собираем response в json
                    .map(EventsWrapper)
                    .filter(InactiveFilter(this))
                    .flatMap(SendUpdateMapper(owner))
                    .subscribe(HandlerRef(owner.messageHandler), ErrorConsumerRef(owner.errorHandler))
        }
    }
}
