/*
 * Groups a school's name and code with catalog item lists for its schools, colleges, classes and
 * courses.
 */
package com.ralvero.app.data.remote

data class RemoteAdminCatalog(
    val schoolName: String,
    val schoolCode: String,
    val schools: List<RemoteAdminCatalogItem>,
    val colleges: List<RemoteAdminCatalogItem>,
    val classes: List<RemoteAdminCatalogItem>,
    val courses: List<RemoteAdminCatalogItem>,
)
