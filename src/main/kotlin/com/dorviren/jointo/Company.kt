/*
 * Holds a company record whose id is fixed while its name and color can change.
 */
package com.dorviren.jointo

class Company(val id: String, var name: String, var color: Int)
