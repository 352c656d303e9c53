/*
 * Wraps blocking lambdas in RxJava streams that run on background schedulers and deliver their
 * results on the Android main thread. The three executors are shared by the whole process and back
 * the newThread, renderThread and networkThread schedulers. Callers build a Single with asyncCall,
 * networkAsyncCall or ioThread and subscribe it with an observer from single.
 */
package calrimex.util.rx

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * With one thread, asyncCall tasks run one at a time in submission order.
 */
val executor: ExecutorService =
    Executors.newFixedThreadPool(1)
val newThread = Schedulers.from(executor)
/**
 * Two threads let up to two renderThread tasks run at once.
 */
val renderExecutor: ExecutorService =
    Executors.newFixedThreadPool(2)
val renderThread = Schedulers.from(renderExecutor)
val networkExecutor: ExecutorService =
    Executors.newFixedThreadPool(1)
val networkThread = Schedulers.from(networkExecutor)

val RX_TIMEOUT = 10L

/**
 * fromCallable defers func until subscription and reruns it on each subscribe, turning a thrown
 * exception into onError.
 */
fun <T : Any> just(func: () -> T): Single<T> =
    Single.fromCallable(func)

fun <T : Any> asyncCall(func: () -> T): Single<T> =
    just(func)
        .subscribeOn(newThread)
        .observeOn(AndroidSchedulers.mainThread())

fun <T : Any> networkAsyncCall(func: () -> T): Single<T> =
    just(func)
        .subscribeOn(networkThread)
        .observeOn(AndroidSchedulers.mainThread())

fun <T : Any> ioThread(func: () -> T): Single<T> =
    just(func)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())

/**
 * timer emits once and completes, and repeat resubscribes, so block runs every delay: with the
 * defaults, at subscription and then at 10 s, 20 s and so on. The doOnSubscribe result is
 * discarded.
 */
fun <T : Any> rxLoop(
    delay: Long = 10L,
    timeUnit: TimeUnit = TimeUnit.SECONDS,
    startWithSubscribe: Boolean = true,
    operators: (Observable<Long>) -> Observable<*> = { timer -> timer.map { it } },
    block: () -> T
): Observable<T> =
    Observable.timer(delay, timeUnit)
        .repeat()
        .let(operators)
        .map { block() }
        .doOnSubscribe { if (startWithSubscribe) block() }

/**
 * The Disposable handed to onSubscribe is the only way to cancel, and the default ignores it.
 */
fun <T : Any> single(
    onError: (Throwable) -> Unit = { it.printStackTrace() },
    onSubscribe: (Disposable) -> Unit = {},
    onSuccess: (T) -> Unit
): SingleObserver<T> =

    object : SingleObserver<T> {
        override fun onSuccess(result: T) {
            onSuccess.invoke(result)
        }

        override fun onSubscribe(subscribe: Disposable) {
            onSubscribe.invoke(subscribe)
        }

        override fun onError(throwable: Throwable) {
            onError.invoke(throwable)
        }
    }

/**
 * The returned observer is itself the Disposable used to cancel.
 */
fun <T : Any> disposableObserver(
    onError: (Throwable) -> Unit = { it.printStackTrace() },
    onComplete: () -> Unit = {},
    onNext: (T) -> Unit
): DisposableObserver<T> =

    object : DisposableObserver<T>() {
        override fun onComplete() {
            onComplete.invoke()
        }

        override fun onNext(result: T) {
            onNext.invoke(result)
        }

        override fun onError(throwable: Throwable) {
            onError.invoke(throwable)
        }
    }

/**
 * GlobalScope is not tied to any lifecycle, and action is posted to the main thread rather than
 * run in place.
 */
fun uiThread(action: () -> Unit) {
    GlobalScope.launch(Dispatchers.Main) {
        action.invoke()
    }
}
