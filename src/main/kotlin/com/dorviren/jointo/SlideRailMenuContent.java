/*
 * Builds the seven entries of a slide's context menu in the slide rail when Compose calls it with
 * a ColumnScope, a Composer and change flags. Each entry pairs a text lambda with a click handler
 * that is stored in the composition through rememberedValue and updateRememberedValue. A handler
 * object therefore survives recompositions and is replaced only when a value it is checked against
 * changes. The two entries whose text depends on the page build that text with
 * rememberComposableLambda, and the rest reuse shared singleton lambdas. Every handler receives
 * menuState, and only the last also receives askDeleteState.
 */
package com.dorviren.jointo;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.material3.SkikoMenu_skikoKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Entries of the context menu shown for slide {@code i} in the slide rail.
 * Each click handler is remembered and only rebuilt when the values it captures change.
 */
final class SlideRailMenuContent implements Function3 {
    /**
     * These values are set once by the constructor, read on each invocation and handed to the text
     * lambdas and click handlers.
     */
    final DocEditorState st;
    final int i;
    final DocPage p;
    final MutableState<Boolean> menuState;
    final MutableState<Integer> askDeleteState;

    SlideRailMenuContent(DocEditorState st, int i, DocPage p,
            MutableState<Boolean> menuState, MutableState<Integer> askDeleteState) {
        this.st = st;
        this.i = i;
        this.p = p;
        this.menuState = menuState;
        this.askDeleteState = askDeleteState;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public final void invoke(ColumnScope columnScope, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer,
                "C493@30803L43,493@30745L102,494@30908L68,494@30988L46,494@30884L151,495@31096L83,495@31191L181,495@31072L301,498@31534L45,498@31410L170,499@31742L45,499@31617L171,500@31947L44,500@31825L167,501@32151L31,501@32029L154:SlideEditor.kt#ibv4hi");
        // shouldExecute decides from the change flags whether this call must run. When it returns
        // false, skipToGroupEnd keeps the entries from the previous run, so nothing below runs and
        // no remembered handler is touched.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            // A trace event is opened only while tracing is in progress, and the matching
            // traceEventEnd check closes it at the end of this branch.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1137478230, changed, -1,
                        "com.dorviren.jointo.SlideRail.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SlideEditor.kt:493)");
            }

            // The first entry's text comes from a singleton getter that takes no arguments, so it
            // cannot depend on the slide and needs no per-call lambda.
            Function2 text1 = ComposableSingletonsSlideEditorKt.INSTANCE.getLambda$_2060954490$Jointo_Desktop();
            // Each remember block sits between a start and an end marker and reads the slot at its
            // own position. The seven blocks must run in this fixed order every time, or one block
            // would read another entry's handler.
            ComposerKt.sourceInformationMarkerStart(composer, -2100078335, "CC(remember):SlideEditor.kt#9igjgp");
            // The non-short-circuit | makes both changed calls run on every pass, so each records
            // its current value. The handler is rebuilt when st is a different instance or i
            // differs. A new menuState alone keeps the old handler because it is not checked.
            boolean invalid1 = composer.changedInstance(st) | composer.changed(i);
            Object onClick1 = composer.rememberedValue();
            // Empty marks a slot that was never filled, so the first composition always creates
            // the handler. For example, with i going from 2 to 3 on a later pass, changed(i) is
            // true and the handler is replaced.
            if (invalid1 || onClick1 == Composer.Companion.getEmpty()) {
                onClick1 = new SlideRailMenuAction1(st, i, menuState);
                composer.updateRememberedValue(onClick1);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            SkikoMenu_skikoKt.DropdownMenuItem(text1, (Function0) onClick1, null, null, null, false, null, null, null,
                    composer, 6, 508);

            // This entry's text depends on p, so it is wrapped with rememberComposableLambda. That
            // call keeps one lambda object at this position and, because it is tracked, lets the
            // text recompose with a new page instead of replacing the entry.
            Function2 text2 = (Function2) ComposableLambdaKt.rememberComposableLambda(-668843601, true,
                    new SlideRailContent2(p), composer, 54);
            ComposerKt.sourceInformationMarkerStart(composer, -2100072412, "CC(remember):SlideEditor.kt#9igjgp");
            boolean invalid2 = composer.changedInstance(st) | composer.changed(i);
            Object onClick2 = composer.rememberedValue();
            if (invalid2 || onClick2 == Composer.Companion.getEmpty()) {
                onClick2 = new SlideRailMenuAction3(st, i, menuState);
                composer.updateRememberedValue(onClick2);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            SkikoMenu_skikoKt.DropdownMenuItem(text2, (Function0) onClick2, null, null, null, false, null, null, null,
                    composer, 6, 508);

            Function2 text3 = (Function2) ComposableLambdaKt.rememberComposableLambda(1955526158, true,
                    new SlideRailContent4(p), composer, 54);
            ComposerKt.sourceInformationMarkerStart(composer, -2100065781, "CC(remember):SlideEditor.kt#9igjgp");
            // Unlike its neighbours, this handler is checked against st and p rather than i,
            // because the object built here takes the page instead of the index.
            boolean invalid3 = composer.changedInstance(st) | composer.changedInstance(p);
            Object onClick3 = composer.rememberedValue();
            if (invalid3 || onClick3 == Composer.Companion.getEmpty()) {
                onClick3 = new SlideRailMenuAction5(st, menuState, p);
                composer.updateRememberedValue(onClick3);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            SkikoMenu_skikoKt.DropdownMenuItem(text3, (Function0) onClick3, null, null, null, false, null, null, null,
                    composer, 6, 508);

            Function2 text4 = ComposableSingletonsSlideEditorKt.INSTANCE.getLambda$284928621$Jointo_Desktop();
            ComposerKt.sourceInformationMarkerStart(composer, -2100054941, "CC(remember):SlideEditor.kt#9igjgp");
            boolean invalid4 = composer.changedInstance(st) | composer.changed(i);
            Object onClick4 = composer.rememberedValue();
            if (invalid4 || onClick4 == Composer.Companion.getEmpty()) {
                onClick4 = new SlideRailMenuAction6(st, i, menuState);
                composer.updateRememberedValue(onClick4);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            // From this entry on, a fourth argument passes another shared lambda. By
            // DropdownMenuItem's parameter order that is the leading icon, so only the last four
            // entries show one.
            SkikoMenu_skikoKt.DropdownMenuItem(text4, (Function0) onClick4, null,
                    ComposableSingletonsSlideEditorKt.INSTANCE.getLambda$1718845578$Jointo_Desktop(), null, false,
                    null, null, null, composer, 3078, 500);

            Function2 text5 = ComposableSingletonsSlideEditorKt.INSTANCE.getLambda$_1385668916$Jointo_Desktop();
            ComposerKt.sourceInformationMarkerStart(composer, -2100048285, "CC(remember):SlideEditor.kt#9igjgp");
            boolean invalid5 = composer.changedInstance(st) | composer.changed(i);
            Object onClick5 = composer.rememberedValue();
            if (invalid5 || onClick5 == Composer.Companion.getEmpty()) {
                onClick5 = new SlideRailMenuAction7(st, i, menuState);
                composer.updateRememberedValue(onClick5);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            SkikoMenu_skikoKt.DropdownMenuItem(text5, (Function0) onClick5, null,
                    ComposableSingletonsSlideEditorKt.INSTANCE.getLambda$48248041$Jointo_Desktop(), null, false,
                    null, null, null, composer, 3078, 500);

            Function2 text6 = ComposableSingletonsSlideEditorKt.INSTANCE.getLambda$1238700843$Jointo_Desktop();
            ComposerKt.sourceInformationMarkerStart(composer, -2100041726, "CC(remember):SlideEditor.kt#9igjgp");
            boolean invalid6 = composer.changedInstance(st) | composer.changed(i);
            Object onClick6 = composer.rememberedValue();
            if (invalid6 || onClick6 == Composer.Companion.getEmpty()) {
                onClick6 = new SlideRailMenuAction8(st, i, menuState);
                composer.updateRememberedValue(onClick6);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            SkikoMenu_skikoKt.DropdownMenuItem(text6, (Function0) onClick6, null,
                    ComposableSingletonsSlideEditorKt.INSTANCE.getLambda$_1622349496$Jointo_Desktop(), null, false,
                    null, null, null, composer, 3078, 500);

            Function2 text7 = ComposableSingletonsSlideEditorKt.INSTANCE.getLambda$_431896694$Jointo_Desktop();
            ComposerKt.sourceInformationMarkerStart(composer, -2100035211, "CC(remember):SlideEditor.kt#9igjgp");
            // Only i is checked here, since st is not passed to this handler. A change to
            // menuState or askDeleteState alone keeps the old handler.
            boolean invalid7 = composer.changed(i);
            Object onClick7 = composer.rememberedValue();
            if (invalid7 || onClick7 == Composer.Companion.getEmpty()) {
                onClick7 = new SlideRailMenuAction9(i, menuState, askDeleteState);
                composer.updateRememberedValue(onClick7);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            SkikoMenu_skikoKt.DropdownMenuItem(text7, (Function0) onClick7, null,
                    ComposableSingletonsSlideEditorKt.INSTANCE.getLambda$1002020263$Jointo_Desktop(), null, false,
                    null, null, null, composer, 3078, 500);

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }

    @Override
    public Object invoke(Object columnScope, Object composer, Object changed) {
        invoke((ColumnScope) columnScope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }
}
