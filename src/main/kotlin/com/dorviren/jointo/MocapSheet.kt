/*
 * Runs the studio's body-camera capture: a Compose dialog drives a MocapEngine, shows its mirrored
 * picture with the detected skeleton, and turns a timed take into poses for one puppet. A 33 ms
 * polling loop copies the engine's result, preview, error and model flags into Compose state and
 * feeds watchStill. A take moves through armed, countdown and recording: toggleRecord sets these,
 * and watchStill plus two LaunchedEffects keyed on the countdown and on recording advance them.
 * recordTake samples the engine at the project's frame rate, and the finished list is either
 * applied with applyMocap or discarded to record again, while close resets the take state and
 * dismisses.
 */
package com.dorviren.jointo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/** Whether the studio's body-camera capture sheet ("Kamerayla") is open. */
object MocapSheetUi {
    /**
     * Observable Compose state: openMocapSheet sets it to true, and composition that reads it
     * follows the change.
     */
    var open by mutableStateOf(false)
}

/** "Kamerayla": opens the capture sheet when the project has a puppet the capture can drive. */
internal fun openMocapSheet(state: EditorState) {
    // Playback stops whether or not the sheet opens. The sheet needs at least one puppet that
    // PoseMapper.supports, the same test MocapSheet uses to pick its puppet.
    state.playing = false
    if (state.project.rig.puppets.none { PoseMapper.supports(it) }) state.message = tr("Önce bir kukla ekle")
    else MocapSheetUi.open = true
}

/**
 * Space in the capture sheet ([MocapKeyHandler]) or its record button: stops a running take, steps
 * back a waiting or counting one, or arms a new take. An armed take waits until the body is seen
 * and still ([watchStill]), counts down from 3 and then records.
 */
internal fun toggleRecord(
    g: RigGroup, state: EditorState, hipTrail: ArrayDeque<Triple<Long, Float, Float>>,
    take: MutableState<List<Pose>>, recording: MutableState<Boolean>, stopRequested: MutableState<Boolean>,
    countdown: MutableIntState, modelFailed: MutableState<Boolean>, armed: MutableState<Boolean>,
    modelReady: MutableState<Boolean>, stableSince: MutableLongState,
) {
    // The order of cases matters. A running take is only asked to stop, through stopRequested,
    // which recordTake polls. A waiting or counting take is cancelled. A failed or not yet loaded
    // model, or an unsupported puppet, makes the press do nothing.
    when {
        recording.value -> stopRequested.value = true
        // Dropping countdown to 0 flips the key of the countdown effect in MocapSheet, which
        // cancels its ticking loop before recording would start.
        countdown.intValue > 0 || armed.value -> { countdown.intValue = 0; armed.value = false }
        modelFailed.value || !modelReady.value || !PoseMapper.supports(g) -> Unit
        else -> {
            // Arming clears the previous take and the hip trail, so stillness is judged only from
            // samples taken after arming. It also resets stableSince to 0, its not-yet-still
            // value.
            state.playing = false
            take.value = emptyList()
            hipTrail.clear()
            stableSince.longValue = 0L
            stopRequested.value = false
            armed.value = true
        }
    }
}

/** Esc in the capture sheet with nothing waiting: drops the take and closes the sheet. */
internal fun close(
    onDismiss: () -> Unit, recording: MutableState<Boolean>, countdown: MutableIntState,
    takeVoice: MutableState<String?>, take: MutableState<List<Pose>>,
) {
    // Setting recording to false changes the key of the recording effect, which cancels a running
    // recordTake; zeroing countdown cancels the countdown loop the same way.
    recording.value = false
    countdown.intValue = 0
    takeVoice.value = null
    take.value = emptyList()
    onDismiss()
}

/**
 * Keeps the last half second of hip positions; while a take is armed, starts the 3 s countdown
 * once the body has been seen and still (the hip within 8% of the torso length) for 0.6 s.
 */
internal fun watchStill(
    cap: BodyCapture?, hipTrail: ArrayDeque<Triple<Long, Float, Float>>, armed: MutableState<Boolean>,
    countdown: MutableIntState, stableSince: MutableLongState, now: Long = System.currentTimeMillis(),
) {
    // A tick without a capture adds no sample, and samples older than 500 ms are dropped. So the
    // trail covers the last half second whether or not a take is armed.
    if (cap != null) hipTrail.addLast(Triple(now, cap.hipX, cap.hipY))
    while (hipTrail.isNotEmpty() && hipTrail.first().first < now - 500) hipTrail.removeFirst()
    if (!armed.value) return
    // Still means at least two samples and a hip spread, max minus min over the trail, under 8% of
    // the torso on both axes. For example, torso 200 allows a spread under 16 on x and on y.
    val still = cap != null && hipTrail.size > 1 &&
        hipTrail.maxOf { it.second } - hipTrail.minOf { it.second } < cap.torso * 0.08f &&
        hipTrail.maxOf { it.third } - hipTrail.minOf { it.third } < cap.torso * 0.08f
    // stableSince is 0 while the body is not still. The first still tick records its time, and the
    // first still tick at least 600 ms later disarms and starts the countdown at 3. Any unsteady
    // tick in between starts the wait over.
    when {
        !still -> stableSince.longValue = 0L
        stableSince.longValue == 0L -> stableSince.longValue = now
        now - stableSince.longValue >= 600 -> { stableSince.longValue = 0L; armed.value = false; countdown.intValue = 3 }
    }
}

/**
 * Records a take at the project's frame rate for [seconds] (0: until [stop]): each tick maps the
 * engine's latest capture onto puppet [g] ([PoseMapper.toPose], the first capture as the
 * reference for the hip shift); a tick without a new capture repeats the last pose.
 */
internal suspend fun recordTake(engine: MocapEngine, p: Project, g: RigGroup, seconds: Int, stop: () -> Boolean): List<Pose> {
    // The rate is at least 1 fps, and the interval is whole milliseconds: 24 fps gives 1000 / 24 =
    // 41 ms. 5 seconds at 24 fps asks for 120 poses, while 0 seconds leaves Int.MAX_VALUE, so only
    // stop() ends the take.
    val fps = p.fps.coerceAtLeast(1)
    val interval = 1000L / fps
    val n = if (seconds > 0) seconds * fps else Int.MAX_VALUE
    val out = ArrayList<Pose>()
    var first: BodyCapture? = null
    var prev: Pose? = null
    var next = System.currentTimeMillis()
    while (out.size < n && !stop()) {
        // The first capture seen becomes the reference for every later tick, and the previous pose
        // is passed back to PoseMapper.toPose.
        engine.result?.capture?.let { c ->
            val ref = first ?: c.also { first = it }
            prev = PoseMapper.toPose(p, g, c, ref, prev)
        }
        // Until a capture arrives, prev stays null and no pose is added, so the take and the count
        // toward n start at the first capture.
        prev?.let { out += it.copyPose() }
        // Deadlines advance from the previous deadline rather than from now, so small delay
        // overshoots do not add up across frames. When a tick runs past its deadline, the schedule
        // restarts from now and the loop yields instead of delaying.
        next += interval
        val wait = next - System.currentTimeMillis()
        if (wait > 0) delay(wait) else { next = System.currentTimeMillis(); yield() }
    }
    return out
}

/** COCO keypoint pairs drawn as the live skeleton. */
private val BONES = intArrayOf(5, 6, 5, 7, 7, 9, 6, 8, 8, 10, 5, 11, 6, 12, 11, 12, 11, 13, 13, 15, 12, 14, 14, 16)

/**
 * The studio's body-camera capture ("Kamerayla"): the camera's picture, mirrored, with the
 * detected skeleton over it; a duration; record (Space), which waits for the body, counts down 3 s
 * and records the take; then the take goes onto the first puppet ([applyMocap]) or is taken again.
 * Esc steps back a waiting take or closes ([MocapKeyHandler]).
 */
@Composable
internal fun MocapSheet(state: EditorState, onDismiss: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val project = state.project
    val scope = rememberCoroutineScope()
    val prefs = remember { Prefs.of("jointo") }
    // The puppet index is chosen once, as the first one PoseMapper.supports; if there is none, the
    // sheet draws nothing.
    val group = remember { project.rig.puppets.indexOfFirst { PoseMapper.supports(it) } }
    val g = project.rig.puppets.getOrNull(group) ?: return
    val engine = remember { MocapEngine() }
    val devices = remember { mutableStateOf<List<CamDevice>?>(null) }
    val device = remember { mutableStateOf<CamDevice?>(null) }
    // A plain deque rather than Compose state: only watchStill and toggleRecord change it, and
    // nothing draws it.
    val hipTrail = remember { ArrayDeque<Triple<Long, Float, Float>>() }
    val take = remember { mutableStateOf<List<Pose>>(emptyList()) }
    val recording = remember { mutableStateOf(false) }
    val stopRequested = remember { mutableStateOf(false) }
    val countdown = remember { mutableIntStateOf(0) }
    val modelFailed = remember { mutableStateOf(false) }
    val armed = remember { mutableStateOf(false) }
    val modelReady = remember { mutableStateOf(false) }
    val stableSince = remember { mutableLongStateOf(0L) }
    val takeVoice = remember { mutableStateOf<String?>(null) }
    // The duration comes from the saved preference, or 5 s when none is stored; a duration chip
    // below writes it back.
    val seconds = remember { mutableIntStateOf(prefs.getInt("mocap.seconds", 5)) }
    val live = remember { mutableStateOf<MocapResult?>(null) }
    val frame = remember { mutableStateOf<ImageBitmap?>(null) }
    val error = remember { mutableStateOf<CamError?>(null) }
    // The handler is built once with the same state holders the sheet uses, so Space and Esc act
    // on the live take.
    val keys = remember {
        MocapKeyHandler(g, state, hipTrail, take, recording, stopRequested, countdown, modelFailed,
            armed, modelReady, stableSince, onDismiss, takeVoice)
    }
    val toggle = {
        toggleRecord(g, state, hipTrail, take, recording, stopRequested, countdown, modelFailed, armed, modelReady, stableSince)
    }

    DisposableEffect(Unit) {
        // SheetStack.open goes up by one, and the result of EngineSheetDisposer(engine) is what
        // Compose disposes when the sheet leaves composition.
        SheetStack.open += 1
        EngineSheetDisposer(engine)
    }
    // The window's keys reach the sheet's handler while it is open (the studio's Space plays).
    DisposableEffect(keys) {
        // The handler that was active before is kept and passed to ShortcutDisposable together
        // with the sheet's own.
        val prev = Shortcuts.handler
        Shortcuts.handler = keys
        ShortcutDisposable(keys, prev)
    }
    // The cameras are listed off the UI thread; the one saved for motion capture is preferred.
    LaunchedEffect(Unit) {
        val list = withContext(Dispatchers.IO) { LoadCameraDevicesTask()(this) }
        devices.value = list
        // The saved camera wins when it is still present, otherwise the first camera is used. An
        // empty list leaves device null, and no camera starts.
        device.value = list.firstOrNull { it.id == prefs.getString("mocap.camera", null) } ?: list.firstOrNull()
    }
    // Keyed on the chosen camera, so picking another one cancels this effect and starts the new
    // camera.
    LaunchedEffect(device.value) {
        val d = device.value ?: return@LaunchedEffect
        withContext(Dispatchers.IO) { StartCameraTask(engine, d)(this) }
    }
    // The engine's latest picture, pose and state, about 30 times a second.
    LaunchedEffect(Unit) {
        // Engine fields are copied into Compose state every 33 ms so the canvas and the text below
        // recompose. watchStill runs at the same pace, so its 0.6 s wait is measured in these
        // ticks.
        while (isActive) {
            val r = engine.result
            live.value = r
            frame.value = engine.preview
            error.value = engine.error
            modelReady.value = engine.modelReady
            modelFailed.value = engine.modelFailed
            watchStill(r?.capture, hipTrail, armed, countdown, stableSince)
            delay(33)
        }
    }
    // Keyed on whether a countdown runs, not on its value, so the decrements inside do not restart
    // the effect. From 3 it beeps three times a second apart, then sounds the start and sets
    // recording. A cancel that zeroes countdown flips the key and cancels the loop.
    LaunchedEffect(countdown.intValue > 0) {
        if (countdown.intValue <= 0) return@LaunchedEffect
        while (countdown.intValue > 0) { Beeps.tick(); delay(1000); countdown.intValue -= 1 }
        Beeps.start()
        recording.value = true
    }
    LaunchedEffect(recording.value) {
        // recording turns true only after a countdown; when the key changes back to false, the
        // relaunched effect returns at once.
        if (!recording.value) return@LaunchedEffect
        val poses = recordTake(engine, project, g, seconds.intValue) { stopRequested.value }
        // The camera rests while the take is reviewed; "Yeniden çek" starts it again.
        if (poses.isNotEmpty()) withContext(Dispatchers.IO) { StopCameraTask(engine)(this) }
        // An empty take, such as one stopped before any capture arrived, is stored too. That
        // leaves the sheet on the record controls with the camera still running.
        take.value = poses
        stopRequested.value = false
        recording.value = false
    }

    // Dismissing the dialog goes through close, so a running take and countdown are cancelled; a
    // back press does not dismiss.
    Dialog(onDismissRequest = { close(onDismiss, recording, countdown, takeVoice, take) },
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnBackPress = false)) {
        Surface(
            Modifier.width(720.dp),
            shape = JointoShapes.sheet, color = cs.surface, contentColor = cs.onSurface, shadowElevation = 12.dp,
        ) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(tr("Kamerayla canlandır"), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                        Text(tr("İpucu: kameradan 2-3 metre uzakta dur; kollar, bacaklar ve başın görünsün."),
                            fontSize = 13.sp, lineHeight = 18.sp, color = cs.onSurfaceVariant)
                    }
                    IconButton(onClick = { close(onDismiss, recording, countdown, takeVoice, take) },
                        content = ComposableSingletonsMocapScreenKt.closeIcon)
                }
                // The mirrored camera picture with the detected skeleton over it.
                Box(Modifier.fillMaxWidth().height(400.dp).clip(RoundedCornerShape(12.dp)).background(Color.Black),
                    contentAlignment = Alignment.Center) {
                    Canvas(Modifier.fillMaxSize()) {
                        val img = frame.value
                        val kp = live.value?.kp
                        // The drawn size comes from the preview image, or from the keypoints'
                        // frame size before any image arrives; with neither, nothing is drawn.
                        val fw = (img?.width ?: kp?.w ?: return@Canvas).toFloat()
                        val fh = (img?.height ?: kp?.h ?: return@Canvas).toFloat()
                        // The frame is fitted inside the canvas and centred. For example, a
                        // 1280×720 frame on a 640×400 canvas gives s = min(0.5, 0.556) = 0.5, a
                        // 640×360 picture, left 0 and top 20.
                        val s = minOf(size.width / fw, size.height / fh)
                        val left = (size.width - fw * s) / 2f
                        val top = (size.height - fh * s) / 2f
                        // Only the picture is flipped, about the canvas centre, which leaves its
                        // centred box in the same place.
                        if (img != null) scale(-1f, 1f) {
                            drawImage(img, dstOffset = IntOffset(left.toInt(), top.toInt()),
                                dstSize = IntSize((fw * s).toInt(), (fh * s).toInt()))
                        }
                        // Points are keyed by keypoint index and may be absent, and a bone is
                        // skipped when either end is missing. Bones are red while recording and
                        // green otherwise.
                        val pts = live.value?.capture?.points ?: return@Canvas
                        val at = { i: Int -> pts[i]?.let { Offset(left + it.x * s, top + it.y * s) } }
                        val c = if (recording.value) Color(0xFFE5484D) else Color(0xFF30D158)
                        for (i in BONES.indices step 2) {
                            val a = at(BONES[i]) ?: continue
                            val b = at(BONES[i + 1]) ?: continue
                            drawLine(c, a, b, 4.dp.toPx())
                        }
                        // A white dot marks every keypoint present.
                        pts.keys.forEach { i -> at(i)?.let { drawCircle(Color.White, 4.dp.toPx(), it) } }
                    }
                    if (countdown.intValue > 0)
                        Text("${countdown.intValue}", fontSize = 96.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
                    if (recording.value)
                        Text(tr("KAYIT"), Modifier.align(Alignment.TopStart).padding(12.dp)
                            .background(Color(0xFFE5484D), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
                            color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    if (modelReady.value && frame.value != null)
                        // The camera and pose rates show only once the model is ready and a
                        // picture has arrived.
                        Text(trf("Kamera %.0f fps \u00b7 Poz %.0f fps", engine.camFps, engine.poseFps),
                            Modifier.align(Alignment.BottomEnd).padding(8.dp), color = Color.White, fontSize = 11.sp)
                }
                val err = error.value
                // The first matching case fills this area, in this order: a camera error, a failed
                // model, the camera search, no cameras, a finished take, and only otherwise the
                // record controls.
                when {
                    err != null -> {
                        val (title, body) = when (err) {
                            CamError.NO_CAMERA -> "Kamera bulunamadı" to "Bilgisayarına bir web kamerası bağla; Jointo onu kendiliğinden bulur."
                            CamError.DENIED -> "Kamera izni verilmedi" to "Ayarlar \u203a Gizlilik ve güvenlik \u203a Kamera bölümünden masaüstü uygulamalarının kameraya erişimine izin ver."
                            CamError.DISCONNECTED -> "Kamera bağlantısı kesildi" to "Kamerayı yeniden tak; Jointo kendiliğinden bağlanır."
                            CamError.FAILED -> "Kamera açılamadı" to "Kamera başka bir uygulamada açık olabilir. Onu kapatıp Tekrar dene'ye bas."
                        }
                        Text(tr(title), fontWeight = FontWeight.Bold)
                        HintText(tr(body))
                        // Retry clears the engine's error, then starts the chosen camera again off
                        // the UI thread.
                        OutlinedButton(onClick = {
                            engine.clearError()
                            scope.launch(Dispatchers.IO) { device.value?.let { startEngine(engine, it) } }
                        }) { Text(tr("Tekrar dene")) }
                    }
                    modelFailed.value -> {
                        Text(tr("Hareket algılama başlatılamadı"), fontWeight = FontWeight.Bold)
                        HintText(tr("Jointo'yu yeniden başlatıp tekrar dene."))
                    }
                    devices.value == null -> HintText(tr("Kameralar aranıyor…"))
                    devices.value?.isEmpty() == true -> HintText(tr("Kamera bulunamadı"))
                    // Shown once a take has ended with at least one pose.
                    take.value.isNotEmpty() && !recording.value -> {
                        // The finished take: onto the puppet, or again.
                        if (project.frames.size > 1) HintText(trf("Mevcut %d kare bu çekimle değişir", project.frames.size))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The take is applied to the puppet at index group before close clears
                            // it.
                            Button(onClick = {
                                state.applyMocap(group, take.value)
                                close(onDismiss, recording, countdown, takeVoice, take)
                            }) { Text(tr("Uygula")) }
                            // Retaking starts the camera again, since the recording effect stopped
                            // it after a non-empty take.
                            OutlinedButton(onClick = {
                                take.value = emptyList()
                                scope.launch(Dispatchers.IO) { device.value?.let { startEngine(engine, it) } }
                            }) { Text(tr("Yeniden çek")) }
                        }
                    }
                    else -> {
                        // The hint shows the first unmet step. Once the body is seen and no take
                        // is armed, no hint shows.
                        when {
                            frame.value == null -> tr("Kamera açılıyor…")
                            !modelReady.value -> tr("Hareket modeli yükleniyor…")
                            live.value?.capture == null -> tr("Tüm vücudun görünsün")
                            armed.value -> tr("Bekleniyor… iptal etmek için tekrar tıkla ya da Boşluk'a bas.")
                            else -> null
                        }?.let { HintText(it) }
                        // Camera chips appear only with two or more cameras. A pick is ignored
                        // while recording; otherwise it is saved as the preferred camera.
                        if ((devices.value?.size ?: 0) > 1) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            devices.value?.forEach { d ->
                                JChip(d.name, device.value == d) {
                                    if (!recording.value) { device.value = d; prefs.put("mocap.camera", d.id) }
                                }
                            }
                        }
                        SheetLabel(tr("Süre"))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // 0 is the run-until-stopped choice, which recordTake treats as having
                            // no pose limit.
                            listOf(3, 5, 10, 0).forEach { n ->
                                JChip(if (n > 0) trf("%d sn", n) else tr("Durdurana kadar"), seconds.intValue == n) {
                                    if (!recording.value) { seconds.intValue = n; prefs.put("mocap.seconds", n) }
                                }
                            }
                            Spacer(Modifier.weight(1f))
                            // The label follows toggleRecord's cases: stop while recording, cancel
                            // while armed or counting, start otherwise.
                            Button(onClick = toggle, enabled = modelReady.value && frame.value != null) {
                                Text(when {
                                    recording.value -> tr("Durdur")
                                    armed.value || countdown.intValue > 0 -> tr("İptal")
                                    else -> tr("Kayda başla")
                                })
                            }
                        }
                    }
                }
            }
        }
    }
}
