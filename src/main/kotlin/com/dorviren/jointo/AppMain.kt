@file:JvmName("MainKt")

package com.dorviren.jointo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.zIndex
import com.dorviren.jointo.scene3d.Catalog3D
import com.dorviren.jointo.scene3d.MixamoFixtures
import com.dorviren.jointo.scene3d.Scene3DSelfTest
import com.dorviren.jointo.scene3d.mocap.Mocap3DPreview
import java.awt.Desktop
import java.io.File
import javax.swing.JPopupMenu
import javax.swing.ToolTipManager

fun main(args: Array<String>) {
    DebugArgs.setArgs(args.toList())

    // Swing menus and tooltips use heavyweight popups, so they are not painted underneath the
    // window's natively rendered content.
    JPopupMenu.setDefaultLightWeightPopupEnabled(false)
    ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false)

    // Modo MCP (transporte stdio): sem GUI, roda o servidor e encerra com System.exit.
    if (args.firstOrNull() == "--mcp") {
        // Headless mode is set before I18n and the server start.
        System.setProperty("java.awt.headless", "true")
        I18n.init()
        // Perfil de tools vindo da linha de comando (opcional).
        // Aceita `--mcp-profile=X` ou `--mcp-profile X`.
        McpProfiles.cli = args.firstOrNull { it.startsWith("--mcp-profile=") }?.substringAfter('=')
            ?: args.indexOf("--mcp-profile").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        McpStdio.run()
        // Exits explicitly so that lingering non-daemon threads cannot keep the JVM alive after
        // the stdio server ends.
        System.exit(0)
        return
    }

    // Modo de autoteste (sem GUI): grava a saída na pasta indicada e sai.
    if (args.firstOrNull() == "--selftest") {
        I18n.init()
        val out = File(args.getOrNull(1) ?: "selftest-out")
        // `JOINTO_SELFTEST_ONLY` restringe a suíte (ex.: `scene3d` = só as
        // checagens do motor 3D).
        val only = System.getenv("JOINTO_SELFTEST_ONLY")
        // With "scene3d" the general suite counts as passed without running. Any other value, or
        // none, still runs it.
        val ok = only == "scene3d" || SelfTest.run(out)
        // A suíte 3D só é pulada quando outra suíte foi escolhida.
        val ok3d = (only != null && only != "scene3d") || Scene3DSelfTest.run(out)
        System.exit(if (ok && ok3d) 0 else 1)
        return
    }

    // Folha de poses de alguns personagens Kenney: parado e duas fases do walk.
    if (args.firstOrNull() == "--scene3d-poses") {
        // args[1] is required and throws if missing. Each pose pairs an animation name (empty for
        // none: the cell shows the rest pose) with a time value.
        Scene3DSelfTest.poseSheet(
            File(args[1]),
            listOf("female-b", "male-a", "female-d")
                .map { "kenney-mini-characters/character-$it.glb" },
            listOf("" to 0f, "walk" to 0.17f, "walk" to 0.50f))
        System.exit(0)
        return
    }

    // Catálogo 3D num só PNG; filtro opcional de ids separados por vírgula.
    if (args.firstOrNull() == "--scene3d-sheet") {
        I18n.init()
        Scene3DSelfTest.catalogSheet(File(args[1]), args.getOrNull(2)?.split(',')?.toSet())
        System.exit(0)
        return
    }

    // Prévia de movimento 3D: uma faixa de frames por personagem
    // retargetado. Imprime também o resultado do round-trip do retarget.
    if (args.firstOrNull() == "--scene3d-motion") {
        I18n.init()
        val chars = args.getOrNull(3)?.split(',')
            ?: listOf("char.kenney_b", "char.knight", "char.rogue", "char.mannequin")
        // args[1] is the output, args[2] the motion id, and args[3] an optional list of
        // characters.
        Scene3DSelfTest.motionStrip(File(args[1]), chars, args[2])
        for (c in chars) {
            // An unknown id throws here.
            val ch = Catalog3D.byId(c)!!
            val mv = Catalog3D.byId(args[2])!!
            println("$c: " + Scene3DSelfTest.retargetRoundTrip(ch.src, mv.src, mv.anim,
                listOf(0f, 0.30f, 0.60f)))
        }
        System.exit(0)
        return
    }

    // Sonda de importação 3D: lê cada arquivo indicado e grava o resultado
    // na pasta de saída.
    if (args.firstOrNull() == "--scene3d-import") {
        I18n.init()
        // args[1] is the output folder. Every argument from index 2 on is an input file.
        args.drop(2).forEach { Scene3DSelfTest.importProbe(File(args[1]), File(it)) }
        System.exit(0)
        return
    }

    // Faixa de movimento a partir de arquivos em disco.
    if (args.firstOrNull() == "--scene3d-strip-file") {
        I18n.init()
        // args[1] and args[2] are files, args[3] is a name, and args[4] onward are input files.
        Scene3DSelfTest.motionStripFiles(File(args[1]), args.drop(4).map(::File),
            File(args[2]), args[3])
        System.exit(0)
        return
    }

    // Recria os fixtures Mixamo (ver `MixamoFixtures`).
    if (args.firstOrNull() == "--scene3d-make-fixtures") {
        MixamoFixtures.make(File(args[1]), File(args[2]))
        System.exit(0)
        return
    }

    // Exporta as cenas do autoteste 3D para a pasta indicada, no tamanho
    // dado (padrão 1280×720).
    if (args.firstOrNull() == "--scene3d-export") {
        val out = File(args.getOrNull(1) ?: "scene3d-out")
        // Missing or non-numeric sizes fall back to the defaults.
        val w = args.getOrNull(2)?.toIntOrNull() ?: 1280
        val h = args.getOrNull(3)?.toIntOrNull() ?: 720
        val ok = Scene3DSelfTest.run(out, w, h)
        System.exit(if (ok) 0 else 1)
        return
    }

    System.setProperty("awt.useSystemAAFontSettings", "on")

    I18n.init() // antes do app desenhar qualquer tela
    // JOINTO_START=mocap3d abre o preview 3D isolado, sem o app inteiro.
    if (System.getenv("JOINTO_START") == "mocap3d") { Mocap3DPreview.main(); return }
    InputMode.init() // antes da 1ª tela desenhar
    Cloud.init()
    DevInput.installFakeCloud() // nuvem falsa para desenvolvimento
    val store = ProjectStore() // compartilhado por todas as janelas
    val films = FilmStore() // mesmo, para os filmes
    // Servidor MCP embutido: inicia numa thread daemon, que não segura a JVM.
    if (McpHttp.enabled) {
        // A startup failure is swallowed, and the app continues without the embedded server.
        Thread({ runCatching { McpHttp.start() } }, "jointo-mcp-start")
            .apply { isDaemon = true }.start()
    }
    // Command-line files are queued before the native open handler is installed, and both feed the
    // same queue.
    OpenRequests.offer(args.map(::File)) // arquivos passados pela linha de comando

    // Arquivos abertos com o app já aberto chegam por evento nativo (não por
    // args): java.awt.Desktop.setOpenFileHandler os recebe e entram na mesma fila.
    runCatching {
        // Wrapped so that platforms lacking the open-file action, or throwing on it, do not abort
        // startup.
        if (Desktop.isDesktopSupported() &&
            Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)
        ) {
            Desktop.getDesktop().setOpenFileHandler { e -> OpenRequests.offer(e.files) }
        }
    }

    // Start async: refresh the user's account if logged in, then sync.
    Thread({
        // A failed account refresh does not stop the sync that follows.
        runCatching { if (Cloud.user != null) Cloud.refreshUser() }
        Cloud.syncNow()
    }, "jointo-start").apply { isDaemon = true }.start()
    Updater.start() // verifica updates

    application {
        // Onboarding: shown until it is done. Root shows it in the window after the splash; a
        // JOINTO_START route skips both, so then it comes as a dialog over the route.
        var showOnboarding by remember { mutableStateOf(!Prefs.of("jointo").getBoolean("onboarded") &&
            System.getenv("JOINTO_START").let { it != null && it != "onboarding" }) }
        var killRequest by remember { mutableStateOf<String?>(null) }
        if (showOnboarding) OnboardingDialog { showOnboarding = false }
        // The id is copied before the state is cleared, so terminate still receives it after the
        // dialog closes.
        if (killRequest != null) KillDialog(
            activity = AppActivities.name(killRequest!!),
            onTerminate = { val sid = killRequest!!; killRequest = null; AppActivities.terminate(sid) },
            onDismiss = { killRequest = null })
        if (FilmStore.saveQuitPrompt) {
            DialogWindow(onCloseRequest = FilmStore::saveQuitCancel, title = "Sair destrutivo") {
                ExitChoice(
                    message = tr("Tem filme sem salvar (ou com salvar em andamento). Salve o projeto antes de sair, ou descarte as mudanças."),
                    onCancel = FilmStore::saveQuitCancel,
                    onConfirm = { FilmStore.requestSaveQuit(0) { System.exit(0) } })
            }
        }

        // Janela principal: fechá-la encerra o app (geometria salva, barra de título própria,
        // guarda de saída: MainWindow em MainWindow.kt; conteúdo: MainWindowContent).
        MainWindow(store, films, onKeyEvent = { e ->
                // ⌘Z→DESFAZER, ⇧⌘Z / ⌘Y→REFAZER no editor de filme.
                if (e.type == KeyEventType.KeyDown && e.isMetaPressed && !e.isCtrlPressed) {
                    when {
                        // These are counters, not flags, so each press is a distinct change
                        // observers can react to. Returning true consumes the key. Ctrl+Meta
                        // combinations are left to other handlers.
                        e.key == Key.Z && !e.isShiftPressed -> { FilmStore.reqUndo++; true }
                        (e.key == Key.Z && e.isShiftPressed) || e.key == Key.Y -> { FilmStore.reqRedo++; true }
                        else -> false
                    }
                } else false
            })

        // Janelas extra dos projetos que o usuário fixou (cada uma com a própria árvore).
        for (id in store.pinnedIds) key(id) {
            // Closing a pinned window unpins the project rather than exiting the app. Keyed on
            // the id, so closing one window leaves the others' state in place.
            Window(onCloseRequest = { store.unpin(id) }, state = rememberWindowState(),
                title = store.windowTitle(id)) {
                ProvideDefaultWindowModal { AppRoot(store, films, windowProjectId = id,
                    tree = {
                        DesktopApp(store, films, id,
                            onSwitchActivity = { store.pin(it) },
                            onRequestStop = { if (store.onRequestStop(it)) films.requestSaveStop(it) })
                    }
                ) }
            }
        }
    }
}

// Dias seguidos de uso: continua se o último dia foi ontem, recomeça em 1 se houve intervalo.
fun updateStreak(): Int {
    val p = Prefs.of("jointo")
    // Whole days since the epoch, in UTC. A 14:00 and a 23:59 timestamp on the same UTC date give
    // the same value, so the streak follows UTC midnight, not local midnight.
    val today = System.currentTimeMillis() / 86400000L
    val last = p.getLong("lastDay", -1L)
    val streak = when (last) {
        // A second launch on the same day keeps the stored value. If nothing is stored yet, it
        // reads as 1.
        today -> p.getInt("streak", 1)
        // Example: lastDay 19999, today 20000, stored streak 4 gives 5. Last seen 19990 falls to
        // the else branch and resets to 1.
        today - 1L -> p.getInt("streak", 0) + 1
        else -> 1
    }
    // Both keys are written together, so the next call compares against today.
    p.put("lastDay", today).put("streak", streak)
    return streak
}
