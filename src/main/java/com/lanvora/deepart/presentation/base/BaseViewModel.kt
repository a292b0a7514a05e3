/*
 * Ties RxJava subscriptions and a coroutine job to the view model's life, so both are released in
 * onCleared.
 */
package com.lanvora.deepart.presentation.base

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

open class BaseViewModel : ViewModel() {

    private val disposables = CompositeDisposable()

    protected fun connect(disposable: Disposable) = disposables.add(disposable)

    override fun onCleared() {
        super.onCleared()
        mainJob.cancel()
        disposables.clear()
    }

    var mainJob: Job = SupervisorJob()
        set(value) {
            // Cancels the old job, then stores a new SupervisorJob whose parent is the given job,
            // so cancelling that job also cancels mainJob.
            field.cancel()
            field = SupervisorJob(value)
        }
}
