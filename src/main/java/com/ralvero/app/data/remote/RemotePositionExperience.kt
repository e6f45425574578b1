package com.ralvero.app.data.remote

/** 职位经历数据 */
data class RemotePositionExperience(
    val id: String = "",
    val positionType: String = "CLASS",
    val positionName: String = "",
    val organization: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val isCurrent: Boolean = true,
    val responsibilities: String = "",
    val status: String = "DRAFT"
)
