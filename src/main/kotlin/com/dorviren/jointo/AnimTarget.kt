package com.dorviren.jointo

/** Bir animasyonun uygulanacağı hedef: öğeler, kukla veya katman. */
sealed class AnimTarget {
    class Elements(val els: List<Element>) : AnimTarget()
    /**
     * Puppet and LayerT carry only an Int; no range is checked here.
     */
    class Puppet(val g: Int) : AnimTarget()
    class LayerT(val li: Int) : AnimTarget()
}
