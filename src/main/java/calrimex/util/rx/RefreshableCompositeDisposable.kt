/*
 * Wraps an RxJava CompositeDisposable that can be swapped for a new one after disposal, so one
 * holder keeps collecting subscriptions; refresh disposes the current container and installs a
 * fresh one, and with autoRefresh, add and addAll do so themselves when it is already disposed.
 */
package calrimex.util.rx

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.internal.disposables.DisposableContainer

class RefreshableCompositeDisposable(private val autoRefresh: Boolean = false) : Disposable,
DisposableContainer, Refreshable {

    private var disposables: CompositeDisposable = CompositeDisposable()
    private var refreshed = false
    private var refreshCount = 0

    override fun add(disposable: Disposable): Boolean {
        // Without autoRefresh, adding to a disposed container reaches CompositeDisposable, which
        // disposes the new item and returns false.
        if (autoRefresh && isDisposed()) {
            refresh()
        }
        return disposables.add(disposable)
    }

    fun addAll(vararg disposable: Disposable): Boolean {
        if (autoRefresh && isDisposed()) {
            refresh()
        }
        return disposables.addAll(*disposable)
    }

    override fun delete(disposable: Disposable): Boolean {
        return disposables.delete(disposable)
    }

    override fun dispose() {
        disposables.dispose()
        refreshed = false
    }

    fun getSize(): Int {
        return disposables.size()
    }

    override fun isDisposed(): Boolean {
        return disposables.isDisposed
    }

    /**
     * True only between a refresh and the next dispose.
     */
    fun isRefreshed(): Boolean = refreshed && !isDisposed()

    override fun refresh() {
        disposables.dispose()
        disposables = CompositeDisposable()
        ++refreshCount
        refreshed = true
    }

    override fun remove(disposable: Disposable): Boolean {
        return disposables.remove(disposable)
    }
}
