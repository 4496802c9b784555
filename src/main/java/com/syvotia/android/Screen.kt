package com.syvotia.android

/** The app's screens; [AppViewModel.backStack] holds them and the root shows the top one. */
enum class Screen {
    Title,
    Config,
    Game,
    SceneReplay,
    Load,
    Gallery,
    BgmGallery,
    Assets,
}
