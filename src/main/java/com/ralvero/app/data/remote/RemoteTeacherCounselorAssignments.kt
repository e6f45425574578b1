/*
 * Pairs a teacher's counselor capability flag with that teacher's counselor classes.
 */
package com.ralvero.app.data.remote

data class RemoteTeacherCounselorAssignments(
    val hasCounselorCapability: Boolean,
    val classes: List<RemoteCounselorClass>
)
