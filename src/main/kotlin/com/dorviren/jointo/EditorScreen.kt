package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope

/**
 * The studio editor for one open project: the window's menu bar, the dock columns (library,
 * inspector, layers) either side of the canvas, and the timeline below, with the studio's sheets
 * on top. [onBack] leaves for home (the caller saves); [onSaveOpen] opens another project, such
 * as a copy made from an earlier version, and shows the message in its editor.
 */
@Composable
fun EditorScreen(
    editor: EditorState,
    store: ProjectStore,
    onBack: () -> Unit,
    onSaveOpen: (Project, String?) -> Unit,
) {
    val layout = remember { StudioLayout(Prefs.of("jointo")) }
    val ui = remember { DeskUi() }
    var zoom by remember { mutableFloatStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    var puppetMenu by remember { mutableStateOf(false) }
    var voice by remember { mutableStateOf(false) }
    var music by remember { mutableStateOf(false) }
    var pad by remember { mutableStateOf<PadHost?>(null) }
    var exporting by remember { mutableStateOf(false) }
    // Layout reads go through DeskLayouts.active, so reading it here recomposes on layout changes.
    val desk = DeskLayouts.active

    val actions = remember(editor) {
        StudioActions(
            state = editor,
            layout = layout,
            save = { editor.saveNow(); editor.message = tr("Kaydedildi") },
            // The export window is not part of the editor frame; saving first keeps the exported
            // project the one on disk.
            export = { editor.saveNow(); exporting = true },
            settings = { ui.modal = SheetKind.SETTINGS },
            addImage = {
                // The picked image is copied into the project store, then placed in the middle of
                // the canvas, shrunk to fit within 92% of each side.
                val f = FileDialogs.open(tr("Görsel ekle"), listOf("png", "jpg", "jpeg", "webp"))
                f?.let { store.importImage(it, editor.project.id) }?.let { (path, w, h) ->
                    val p = editor.project
                    val k = minOf(1f, p.width * 0.92f / w, p.height * 0.92f / h)
                    editor.addImageEl(ImageEl(path, p.width / 2f, p.height / 2f, w * k, h * k))
                }
            },
            close = onBack,
            zoom = { z -> zoom = (zoom * z).coerceIn(SceneWorld.viewZoomMin(editor.project), 8f) },
            fit = { zoom = 1f; pan = Offset.Zero },
            layers = { layout.layers = !layout.layers; layout.save() },
            pad = { pad = pad ?: PadHost().also { it.start(editor) } },
            tour = { layout.show(LibTab.PUPPETS) },
            help = { AboutInfo.visible = true },
            puppet = { puppetMenu = true },
            music = { music = true },
            voice = { editor.playing = false; voice = true },
            actual = { zoom = 1f },
            fitWorld = { zoom = SceneWorld.viewZoomMin(editor.project); pan = Offset.Zero },
            fitCamera = { zoom = 1f; pan = Offset.Zero },
        )
    }

    // The World section's fit buttons reach the view through StudioMenu.actions while the studio is shown.
    DisposableEffect(actions) { StudioMenu.actions = actions; StudioMenuReset() }

    // The studio's menus go into the window's own menu bar.
    AppWindow.window?.let { w ->
        val scope = remember(w) { object : FrameWindowScope { override val window: ComposeWindow = w } }
        // The studio's bar clears the window's bar when it goes; the app's own bar comes back then.
        DisposableEffect(w) { val app = w.jMenuBar; onDispose { w.jMenuBar = app; w.rootPane.revalidate() } }
        scope.StudioMenuBar(actions)
    }

    // Window key events reach the editor through Shortcuts while this screen is shown.
    DisposableEffect(editor) {
        val prev = Shortcuts.handler
        val h: (KeyEvent) -> Boolean = { e -> editorKey(editor, e) }
        Shortcuts.handler = h
        ShortcutDisposable(h, prev)
    }
    // A guest's editor, opened by its live session, binds to it; leaving the editor ends the session.
    DisposableEffect(editor) {
        Collab.session?.takeIf { it.awaitingEditor }?.bind(editor)
        onDispose { Collab.session?.unbind(editor) }
    }
    // Leaving the editor stops the pad server it started.
    DisposableEffect(editor) { onDispose { pad?.stop() } }

    PlaybackLoop(editor)

    val pickColor: (Int, (Int) -> Unit) -> Unit = { init, set ->
        javax.swing.JColorChooser.showDialog(null, tr("Renk"), java.awt.Color(init, true))?.let { set(it.rgb) }
    }

    Box(Modifier.fillMaxSize().onPreviewKeyEvent(ShortcutKeyHandler)) {
        Column(Modifier.fillMaxSize()) {
            // The custom title bar collapses the window's menu bar; the studio's top bar stands in.
            if (WindowChrome.custom) StudioTopBar(actions, editor)
            Row(Modifier.weight(1f).fillMaxWidth()) {
                val panel: @Composable (DeskPanel, Modifier) -> Unit = { p, m ->
                    when (p) {
                        DeskPanel.LIBRARY -> LibraryPanel(editor, layout, m, ui)
                        DeskPanel.INSPECTOR -> Column(
                            m.background(MaterialTheme.colorScheme.surface).verticalScroll(rememberScrollState())
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The canvas tools, and the shape tool's kinds while it is chosen.
                            StudioChipRow(scrollable = true) {
                                Tool.entries.forEach { t -> DeskChip(t.label, editor.tool == t) { editor.tool = t } }
                            }
                            if (editor.tool == Tool.SHAPE) StudioChipRow {
                                ShapeKind.entries.forEach { k -> DeskChip(k.label, editor.shape == k) { editor.shape = k } }
                            }
                            CanvasToolOptions(editor)
                            if (editor.tool == Tool.BRUSH || editor.tool == Tool.SHAPE || editor.tool == Tool.FILL || editor.tool == Tool.PICKER) BrushSection(editor, pickColor)
                            ModeSwitch(editor)
                            if (editor.selectedText != null) BubbleInspector(editor, ui, pickColor)
                            if (editor.selection.isNotEmpty()) ArrangeSection(editor, ui)
                            if (editor.selLight != null) LightSection(editor, ui, pickColor)
                            // A single plain photo (no photo frame) takes the photo filters.
                            (editor.selection.singleOrNull() as? ImageEl)?.takeIf { it.frame == null }
                                ?.let { PhotoFilterSection(editor, it); PhotoEditSection(editor, it); ElementTintSection(editor, it, pickColor) }
                            AnimInspector(editor, ui, pickColor)
                            FxSection(editor, ui, pickColor); MoodSection(editor, ui); MovieClipSection(editor, ui)
                            CameraFollowSection(editor, editor.project, CameraFollow.active(editor.project, editor.time))
                            WorldControls(editor)
                            BgModeControls(editor)
                            ParallaxControls(editor)
                        }
                        DeskPanel.LAYERS -> LayersPanel(editor, ui, onLayers = actions.layers, modifier = m,
                            headerMod = Modifier.dockHeader(p), headerActions = { DockMenuButton(p) })
                    }
                }
                // Each panel under its title row, which drags it to another place on the desk.
                val docked: @Composable (DeskPanel, Modifier) -> Unit = { p, m -> DockPanelFrame(p, m, panel) }
                DockColumn(DockSide.LEFT, desk.width(DockSide.LEFT), docked)
                DockWidthHandle(DockSide.LEFT)
                Box(Modifier.weight(1f).fillMaxHeight().clipToBounds()) {
                    // The active 3D layer is edited in its own viewport; otherwise the canvas shows the frame.
                    if (editor.is3dActive) Scene3DViewport(editor, Modifier.fillMaxSize())
                    else CanvasView(editor, zoom, pan, onTransform = { z, o -> zoom = z; pan = o }, modifier = Modifier.fillMaxSize())
                    // Path mode's panel sits over the top of the canvas while a path is edited.
                    if (editor.pathEdit != null) PathPanel(editor, Modifier.align(Alignment.TopCenter))
                    // A newer version or a deletion from another device shows at the top of the canvas.
                    CloudBanner(editor, store, onBack, onSaveOpen, Modifier.align(Alignment.TopCenter).padding(12.dp))
                    // The studio's messages show for a moment at the foot of the canvas, above the size card.
                    Column(Modifier.align(Alignment.BottomCenter).padding(12.dp), Arrangement.spacedBy(8.dp), Alignment.CenterHorizontally) {
                        StudioToast(editor, Modifier)
                        editor.sizeChange?.let { SizeChangeCard(editor, it) }
                    }
                    DropdownMenu(puppetMenu, onDismissRequest = { puppetMenu = false }) {
                        // Pro puppets stay locked without an active Pro licence.
                        PuppetKind.entries.forEach { k ->
                            DropdownMenuItem(
                                text = { Text(k.label) },
                                enabled = !k.pro || Pro.active,
                                onClick = { puppetMenu = false; editor.addPuppet(k) },
                            )
                        }
                    }
                    DockSideZones()
                }
                DockWidthHandle(DockSide.RIGHT)
                DockColumn(DockSide.RIGHT, desk.width(DockSide.RIGHT), docked)
            }
            if (layout.timeline) {
                TimelineResizeHandle(layout)
                StudioTimeline(editor, ui, Modifier.fillMaxWidth().height(layout.timelineHeight.dp))
            }
        }
        DockGhost()
        // Sheets opened from the menus.
        CanvaBHost(editor)
        FrameApplyDialogHost(editor)
        if (voice) VoiceSheet(editor) { voice = false }
        if (ui.modal == SheetKind.SETTINGS) ProjectSettingsSheet(editor) { ui.modal = null }
        if (DeskLayouts.askName) SaveLayoutSheet { DeskLayouts.askName = false }
        if (MocapSheetUi.open) MocapSheet(editor) { MocapSheetUi.open = false }
        if (exporting) ExportWindow(editor) { exporting = false }
        if (CollabUi.startOpen) CollabStartSheet(editor) { CollabUi.startOpen = false }
        if (CollabUi.inviteOpen) CollabInviteSheet { CollabUi.inviteOpen = false }
        CollabJoinRequestWatch()
        if (CollabUi.panelOpen) CollabPanel(editor) { CollabUi.panelOpen = false }
        if (CollabUi.commentsOpen) CommentsPanel(editor, Modifier.align(Alignment.TopEnd))
        if (music) MusicSheet(editor) { music = false }
        pad?.let { h -> DeskPadPanel(h) { h.stop(); pad = null } }
    }
}
