/*
 * Lists every lesson and, once one is picked, shows it in a sheet with a Start button. The only
 * state is lessonSheet, which holds the open lesson or null. GuideLessonClick sets it, and
 * dismissing or Start clears it. Start builds a new film or a new template project, saves it on
 * the IO dispatcher, and then passes it with the lesson to the caller's open callback.
 */
package com.dorviren.jointo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The guide: every lesson ([Lessons.all]) as a card; a card opens the lesson sheet with its steps,
 * and Start opens a practice project of the lesson's template in the editor ([openAndPlay]), or
 * for a film lesson a new film ([openFilm]).
 */
@Composable
fun GuideScreen(
    store: ProjectStore,
    onBack: () -> Unit,
    openAndPlay: (Project, Lesson?) -> Unit,
    filmsIn: FilmStore,
    openFilm: (Film, Lesson?) -> Unit,
) {
    // The scope is tied to this screen, so a pending save is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Null means no sheet is shown.
    val lessonSheet = remember { mutableStateOf<Lesson?>(null) }
    val lessons = Lessons.all
    Column(Modifier.fillMaxSize().background(HomeColors.main)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { ComposableSingletonsHomeScreenKt.backIcon() }
            Text(tr("Rehber"), color = HomeColors.ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Titles serve as list keys, and LazyColumn rejects duplicate keys, so two lessons
            // must not share a title.
            items(lessons, key = { it.title }) { l ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(HomeColors.side)
                        .clickable(onClick = GuideLessonClick(l, lessonSheet)).padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text(l.emoji, fontSize = 28.sp)
                    Column(Modifier.weight(1f)) {
                        Text(tr(l.title), color = HomeColors.ink, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        Text(tr(l.summary), color = HomeColors.muted, fontSize = 13.sp)
                    }
                    Text(trf("%d dk", l.minutes), color = HomeColors.muted2, fontSize = 12.sp)
                }
            }
        }
    }
    // The sheet is drawn after the column, so it sits above the list.
    lessonSheet.value?.let { l ->
        JSheet(tr(l.title), tr(l.summary), onDismiss = { lessonSheet.value = null }) {
            l.steps.forEachIndexed { i, s -> Text("${i + 1}. ${tr(s)}", fontSize = 14.sp) }
            GradientButton(tr("Başla"), Modifier.fillMaxWidth()) {
                // The sheet closes at once, before the save starts.
                lessonSheet.value = null
                scope.launch {
                    if (l.film) {
                        // A film lesson gets a fresh 1280 × 720 film with a random UUID id, named
                        // by the lesson's translated title.
                        val f = Film(UUID.randomUUID().toString(), tr(l.title), 1280, 720)
                        // The save finishes before the film opens, so the editor starts on one
                        // already stored.
                        withContext(Dispatchers.IO) { filmsIn.save(f) }
                        openFilm(f, l)
                    } else {
                        // Other lessons get a square project made from the lesson's template with
                        // the translated title, saved the same way before it opens.
                        val p = Templates.create(l.template, tr(l.title), Aspect.SQUARE, 12, -1, null)
                        withContext(Dispatchers.IO) { store.save(p) }
                        openAndPlay(p, l)
                    }
                }
            }
        }
    }
}
