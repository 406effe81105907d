package com.dorviren.jointo

/** Kurgunun parçası: bu aralıkta değişken şu take'i çal. */
data class CompSegment(val from: Long, val to: Long, val takeId: String)
