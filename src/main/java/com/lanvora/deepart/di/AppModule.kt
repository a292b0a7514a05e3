/*
 * Builds the Koin dependency graph of view models, a shared interactor and billing service, and
 * repositories bound to their interfaces, then groups it with the server module in one list.
 */
package com.lanvora.deepart.di

import com.lanvora.deepart.billing.BillingService
import com.lanvora.deepart.data.MediaRepo
import com.lanvora.deepart.data.PrefsRepo
import com.lanvora.deepart.data.ResourcesRepo
import com.lanvora.deepart.data.StylizeRepo
import com.lanvora.deepart.domain.MediaInteractor
import com.lanvora.deepart.domain.repo.IMediaRepo
import com.lanvora.deepart.domain.repo.IPrefsRepo
import com.lanvora.deepart.domain.repo.IResourcesRepo
import com.lanvora.deepart.domain.repo.IStylizeRepo
import com.lanvora.deepart.presentation.MainViewModel
import com.lanvora.deepart.presentation.media.MediaViewModel
import com.lanvora.deepart.presentation.media.stylize.ImageStylizeViewModel
import com.lanvora.deepart.presentation.media.stylize.video.VideoStylizeViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Each get() is resolved by the needed parameter type when the entry is built, so declaration
 * order here does not matter.
 */
val appModule = module {
    // viewModel gives each ViewModelStoreOwner its own instance.
    viewModel { MainViewModel(get(), get()) }
    viewModel { MediaViewModel(get(), get()) }
    viewModel { ImageStylizeViewModel(get(), get()) }
    viewModel { VideoStylizeViewModel(get(), get()) }

    // single entries are created once, on first request, and then shared.
    single { MediaInteractor(get(), get(), get()) }
    single { BillingService() }

    // Only the interface type is registered, so consumers must ask for IPrefsRepo rather than
    // PrefsRepo.
    single<IPrefsRepo> { PrefsRepo(get()) }
    single<IMediaRepo> { MediaRepo(get(), get()) }
    single<IStylizeRepo> { StylizeRepo(get(), get()) }
    single<IResourcesRepo> { ResourcesRepo(get()) }
}

val deepArtApp = listOf(appModule, getServerModule())
