package com.syvotia.android.ai

/** Content type of the notebook's Q&A rows: always null. */
object NotebookQaItemNoContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every row gets the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
