/*
 * Gives the PDF screens one place to look up their icons: each property is a getter that forwards
 * to a Material icon. Most come from the Filled set. Those from the AutoMirrored set flip in
 * right-to-left layouts, and two come from the Outlined set. Property names follow the icon names
 * except where noted.
 */
package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowRightAlt
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.automirrored.filled.ViewSidebar
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Approval
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FormatStrikethrough
import androidx.compose.material.icons.filled.FormatUnderlined
import androidx.compose.material.icons.filled.HorizontalRule
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Rotate90DegreesCw
import androidx.compose.material.icons.filled.TextFormat
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Icons of the PDF tool bar, page sidebar and page grid, taken from the Material icon set.
 * Getters, so each read returns the set's (lazily built) vector.
 */
object PdfIcons {
    // text and markup tools
    val textFormat: ImageVector get() = Icons.Filled.TextFormat
    val formatUnderlined: ImageVector get() = Icons.Filled.FormatUnderlined
    val formatStrikethrough: ImageVector get() = Icons.Filled.FormatStrikethrough
    /**
     * Taken from the AutoMirrored set, so it is drawn flipped in right-to-left layouts, like
     * arrowRightAlt and the auto-mirrored page icons below.
     */
    val stickyNote2: ImageVector get() = Icons.AutoMirrored.Filled.StickyNote2
    val draw: ImageVector get() = Icons.Filled.Draw
    /**
     * Outlined, unlike the filled tools around it. The property name keeps that prefix so it is
     * not confused with a filled chat icon.
     */
    val outlinedChatBubbleOutline: ImageVector get() = Icons.Outlined.ChatBubbleOutline
    val approval: ImageVector get() = Icons.Filled.Approval
    val addAPhoto: ImageVector get() = Icons.Filled.AddAPhoto

    // shape tools
    val checkBoxOutlineBlank: ImageVector get() = Icons.Filled.CheckBoxOutlineBlank
    /**
     * The Outlined circle is hollow and matches an outlined shape tool. The Filled one would be a
     * solid disc.
     */
    val outlinedCircle: ImageVector get() = Icons.Outlined.Circle
    val horizontalRule: ImageVector get() = Icons.Filled.HorizontalRule
    val arrowRightAlt: ImageVector get() = Icons.AutoMirrored.Filled.ArrowRightAlt

    // pages
    val viewModule: ImageVector get() = Icons.Filled.ViewModule
    val viewSidebar: ImageVector get() = Icons.AutoMirrored.Filled.ViewSidebar
    val layers: ImageVector get() = Icons.Filled.Layers
    val comment: ImageVector get() = Icons.AutoMirrored.Filled.Comment
    val verifiedUser: ImageVector get() = Icons.Filled.VerifiedUser
    val fileDownload: ImageVector get() = Icons.Filled.FileDownload
    val callSplit: ImageVector get() = Icons.AutoMirrored.Filled.CallSplit
    /**
     * Both of these are auto-mirrored. In right-to-left layouts the left and right icons swap
     * their drawn direction while the names stay the same.
     */
    val rotateLeft: ImageVector get() = Icons.AutoMirrored.Filled.RotateLeft
    val rotateRight: ImageVector get() = Icons.AutoMirrored.Filled.RotateRight
    /**
     * Unlike rotateLeft and rotateRight, this one comes from the Filled set and is not mirrored,
     * so it looks clockwise in every layout direction.
     */
    val rotate: ImageVector get() = Icons.Filled.Rotate90DegreesCw
    val add: ImageVector get() = Icons.Filled.Add
    val delete: ImageVector get() = Icons.Filled.Delete
    /**
     * Named arrowUp and arrowDown here, although the Material icons are ArrowUpward and
     * ArrowDownward.
     */
    val arrowUp: ImageVector get() = Icons.Filled.ArrowUpward
    val arrowDown: ImageVector get() = Icons.Filled.ArrowDownward
    /** Page orientation marks: landscape and portrait. */
    val laptop: ImageVector get() = Icons.Filled.Laptop
    val noteBook: ImageVector get() = Icons.Filled.Book
}
