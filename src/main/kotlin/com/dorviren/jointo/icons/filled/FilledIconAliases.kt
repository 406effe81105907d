/*
 * Gives screens a lower-case name for each of a set of material filled icons. Each name is a
 * getter-only extension property on Icons.Filled that returns the capitalised icon from the
 * androidx material icon imports above. Nothing is stored here: every read goes straight to the
 * material property, so an alias always shows the same vector as its capitalised name. A screen
 * sees these names only when it imports them from this package, and one alias, logout, takes its
 * icon from the auto-mirrored set instead.
 */
package com.dorviren.jointo.icons.filled

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.AlignHorizontalCenter
import androidx.compose.material.icons.filled.AlignVerticalBottom
import androidx.compose.material.icons.filled.AlignVerticalCenter
import androidx.compose.material.icons.filled.AlignVerticalTop
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.AutoAwesomeMosaic
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.ContentPasteGo
import androidx.compose.material.icons.filled.FormatPaint
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HorizontalDistribute
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LayersClear
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.filled.VerticalDistribute
import androidx.compose.material.icons.automirrored.filled.Logout

/**
 * Lower-case spellings some screens use for filled icons; each is the material icon of the same name
 * capitalised. They live apart from FilledIcons.kt because `layers` and `Layers` would get the same
 * JVM getter name in one file.
 */
val Icons.Filled.accessibility: ImageVector get() = Icons.Filled.Accessibility
/**
 * Being an extension, this adds no member to Icons.Filled. The call site resolves it statically by
 * receiver type, so Icons.Filled.addPhotoAlternate compiles only where this package's property is
 * imported.
 */
val Icons.Filled.addPhotoAlternate: ImageVector get() = Icons.Filled.AddPhotoAlternate
val Icons.Filled.alignHorizontalCenter: ImageVector get() = Icons.Filled.AlignHorizontalCenter
val Icons.Filled.alignVerticalBottom: ImageVector get() = Icons.Filled.AlignVerticalBottom
val Icons.Filled.alignVerticalCenter: ImageVector get() = Icons.Filled.AlignVerticalCenter
val Icons.Filled.alignVerticalTop: ImageVector get() = Icons.Filled.AlignVerticalTop
val Icons.Filled.autoAwesome: ImageVector get() = Icons.Filled.AutoAwesome
val Icons.Filled.autoAwesomeMosaic: ImageVector get() = Icons.Filled.AutoAwesomeMosaic
val Icons.Filled.autoFixHigh: ImageVector get() = Icons.Filled.AutoFixHigh
val Icons.Filled.chatBubble: ImageVector get() = Icons.Filled.ChatBubble
val Icons.Filled.checkroom: ImageVector get() = Icons.Filled.Checkroom
val Icons.Filled.contentCopy: ImageVector get() = Icons.Filled.ContentCopy
val Icons.Filled.contentCut: ImageVector get() = Icons.Filled.ContentCut
val Icons.Filled.contentPasteGo: ImageVector get() = Icons.Filled.ContentPasteGo
val Icons.Filled.formatPaint: ImageVector get() = Icons.Filled.FormatPaint
val Icons.Filled.groups: ImageVector get() = Icons.Filled.Groups
val Icons.Filled.horizontalDistribute: ImageVector get() = Icons.Filled.HorizontalDistribute
val Icons.Filled.landscape: ImageVector get() = Icons.Filled.Landscape
/**
 * Importing this name does not hide Layers, because Kotlin tells the two apart by case, so a
 * screen can use both side by side.
 */
val Icons.Filled.layers: ImageVector get() = Icons.Filled.Layers
val Icons.Filled.layersClear: ImageVector get() = Icons.Filled.LayersClear
val Icons.Filled.lockOpen: ImageVector get() = Icons.Filled.LockOpen
/**
 * This is the only alias whose target lives under Icons.AutoMirrored.Filled, so this arrow flips
 * in right-to-left layouts while the name still reads as a plain filled icon.
 */
val Icons.Filled.logout: ImageVector get() = Icons.AutoMirrored.Filled.Logout
val Icons.Filled.movie: ImageVector get() = Icons.Filled.Movie
val Icons.Filled.openInBrowser: ImageVector get() = Icons.Filled.OpenInBrowser
val Icons.Filled.palette: ImageVector get() = Icons.Filled.Palette
val Icons.Filled.route: ImageVector get() = Icons.Filled.Route
val Icons.Filled.straighten: ImageVector get() = Icons.Filled.Straighten
val Icons.Filled.upload: ImageVector get() = Icons.Filled.Upload
/**
 * Each alias follows the same pattern: the material icon is imported above and forwarded to here,
 * which keeps the lower- and upper-case spellings out of one file.
 */
val Icons.Filled.verticalDistribute: ImageVector get() = Icons.Filled.VerticalDistribute
