package com.dorviren.jointo

/**
 * These are the kinds a touch can hit; SmartHit pairs each with its puppet, bone, layer, element
 * or corner.
 */
enum class SmartKind {
    NONE,
    PUPPET_ROTATE, PUPPET_SCALE,    // kuklanın kancaları
    SEL_ROTATE, SEL_SCALE,          // çizim seçiminin kancaları
    JOINT,                          // kuklanın eklemi (poz)
    ROOT,                           // kuklayı taşıma noktası
    SEL_BODY,                       // çizim seçimini içeriden tut → taşı
    PUPPET_BODY,                    // kuklayı gövdesinden tut → taşı
    ELEMENT,                        // çizimi doğrudan nesne olarak tut
    BUBBLE,                         // konuşma balonu
}
