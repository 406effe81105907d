/*
 * Renders low, mid and high equaliser knobs for a mixer card, each writing its band gain to the
 * project's track and wrapping drags in begin/end gesture calls.
 */
package com.dorviren.jointo

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Equaliser knob of a mixer card, and the low, mid and high band knobs built from it.
@Composable private fun eqKnob(col:Long, st:MusicEditorState, t:MTrack, label:String, v:Float, set:(MEq,Float)->Unit){
    // Maps −24..+12 dB onto 0..1; 0 dB gives 0.667, the default.
    val f=(v+24f)/36f
    // Edits map back via nf*36−24, snapping values within 0.3 dB of zero to 0.
    MKnob(f,label,fmt("%+.1f dB",v.toDouble()).replace("-","\u2212"),Color(col),size=38.dp,bipolar=false,default=0.6666667f,onStart={st.beginGesture()},onEnd={st.endGesture(td("EQ"))},
        onChange={nf->st.project.track(t.id)?.eq?.let{set(it,(nf*36f-24f).let{x->if(kotlin.math.abs(x)<0.3f)0f else x})}; st.live()})
}

@Composable internal fun mixCardsBands(t:MTrack,col:Long,st:MusicEditorState){
    eqKnob(col,st,t,td("Bas bant"),t.eq.low){e,x->e.low=x}
    eqKnob(col,st,t,td("Orta bant"),t.eq.mid){e,x->e.mid=x}
    eqKnob(col,st,t,td("Tiz bant"),t.eq.high){e,x->e.high=x}
}
