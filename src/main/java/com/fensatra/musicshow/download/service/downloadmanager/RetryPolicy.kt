package com.fensatra.musicshow.download.service.downloadmanager

/**
 * How a download that timed out is tried again: the wait before the next try, and when to give up.
 */
interface RetryPolicy {
    val currentTimeout: Int
    val currentRetryCount: Int
    val backOffMultiplier: Float

    /** Counts a retry and lengthens the wait; throws RetryError once no retry is left. */
    @Throws(RetryError::class)
    fun retry()
}

class RetryError : Exception("Maximum retry exceeded")

class DefaultRetryPolicy @JvmOverloads constructor(
    initialTimeoutMs: Int = 5000,
    private val maxRetries: Int = 1,
    override val backOffMultiplier: Float = 1f
) : RetryPolicy {
    override var currentTimeout = initialTimeoutMs
        private set
    override var currentRetryCount = 0
        private set

    override fun retry() {
        currentRetryCount++
        currentTimeout += (currentTimeout * backOffMultiplier).toInt()
        if (currentRetryCount > maxRetries) throw RetryError()
    }
}
