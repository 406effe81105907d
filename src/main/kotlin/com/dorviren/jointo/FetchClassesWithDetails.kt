package com.dorviren.jointo

// Uses the summary entry for any class whose detail request fails; an empty list if the class list fails.
internal suspend fun fetchClassesWithDetails(): List<ApiClass> = runCatching {
    // Details are fetched one at a time, in list order.
    CollabApi.default.classes().map { classItem ->
        runCatching { CollabApi.default.classDetail(classItem.id) }.getOrDefault(classItem)
    }
}.getOrElse { emptyList() }
