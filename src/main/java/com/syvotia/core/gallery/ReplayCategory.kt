package com.syvotia.core.gallery

/** Three top-level categories shown as tabs at the top of the replay gallery. */
enum class ReplayCategory(val id: Int, val label: String) {
    /**
     * id follows declaration order: IC 0, CC 1, CODA 2.
     */
    IC(0, "IC 序章"),
    CC(1, "CC 终章"),
    CODA(2, "Coda"),
}
