package com.fensatra.musicshow.download.data

/**
 이 데이터 클래스는 notification channel 생성시 사용함
 **/
data class MusicShowNotificationChannel(
    val id: String,
    val nameResId: Int,
    val importance: Int,
    val descriptionResId: Int? = null
)
