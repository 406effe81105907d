package com.dorviren.jointo

import kotlin.jvm.internal.Ref

/** Reference to the self-test check taking a **non-suspend** block, bound to [ok]. */
internal class SelfTestRunCheck91(private val ok: Ref.BooleanRef) : (String, () -> String) -> Unit {
    /**
     * Forwards with the bound [ok], so checks sharing that Ref share one flag.
     */
    override fun invoke(name: String, block: () -> String) = SelfTest.runCheck(ok, name, block)
}
