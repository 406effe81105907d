/*
 * Republishes a fixed set of filled Material icons under their library names in this package, as
 * extension properties on Icons.Filled. Each import brings one library icon in under a
 * Material-prefixed alias, and the property of the plain name returns it through a getter with no
 * backing field, so every read goes straight to the library property. Icons.Default refers to the
 * same object as Icons.Filled, so a caller's Icons.Default.X resolves here once X is imported from
 * this package. intentActions imports its card icons from here in this way.
 */
package com.dorviren.jointo.icons.filled

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.Accessibility as MaterialAccessibility
import androidx.compose.material.icons.filled.AccessibilityNew as MaterialAccessibilityNew
import androidx.compose.material.icons.filled.AddPhotoAlternate as MaterialAddPhotoAlternate
import androidx.compose.material.icons.filled.AutoAwesome as MaterialAutoAwesome
import androidx.compose.material.icons.filled.AutoFixHigh as MaterialAutoFixHigh
import androidx.compose.material.icons.filled.Block as MaterialBlock
import androidx.compose.material.icons.filled.CameraFront as MaterialCameraFront
import androidx.compose.material.icons.filled.CenterFocusStrong as MaterialCenterFocusStrong
import androidx.compose.material.icons.filled.ChatBubble as MaterialChatBubble
import androidx.compose.material.icons.filled.Checkroom as MaterialCheckroom
import androidx.compose.material.icons.filled.Close as MaterialClose
import androidx.compose.material.icons.filled.CloudUpload as MaterialCloudUpload
import androidx.compose.material.icons.filled.CoPresent as MaterialCoPresent
import androidx.compose.material.icons.filled.Colorize as MaterialColorize
import androidx.compose.material.icons.filled.ContentCopy as MaterialContentCopy
import androidx.compose.material.icons.filled.ContentCut as MaterialContentCut
import androidx.compose.material.icons.filled.ContentPaste as MaterialContentPaste
import androidx.compose.material.icons.filled.CropFree as MaterialCropFree
import androidx.compose.material.icons.filled.DeleteForever as MaterialDeleteForever
import androidx.compose.material.icons.filled.Description as MaterialDescription
import androidx.compose.material.icons.filled.Diamond as MaterialDiamond
import androidx.compose.material.icons.filled.DoneAll as MaterialDoneAll
import androidx.compose.material.icons.filled.DragIndicator as MaterialDragIndicator
import androidx.compose.material.icons.filled.FiberManualRecord as MaterialFiberManualRecord
import androidx.compose.material.icons.filled.FileCopy as MaterialFileCopy
import androidx.compose.material.icons.filled.FileOpen as MaterialFileOpen
import androidx.compose.material.icons.filled.FilterNone as MaterialFilterNone
import androidx.compose.material.icons.filled.Flag as MaterialFlag
import androidx.compose.material.icons.filled.Folder as MaterialFolder
import androidx.compose.material.icons.filled.FolderOpen as MaterialFolderOpen
import androidx.compose.material.icons.filled.FormatAlignCenter as MaterialFormatAlignCenter
import androidx.compose.material.icons.filled.FormatAlignJustify as MaterialFormatAlignJustify
import androidx.compose.material.icons.filled.FormatAlignLeft as MaterialFormatAlignLeft
import androidx.compose.material.icons.filled.FormatAlignRight as MaterialFormatAlignRight
import androidx.compose.material.icons.filled.FormatBold as MaterialFormatBold
import androidx.compose.material.icons.filled.FormatColorText as MaterialFormatColorText
import androidx.compose.material.icons.filled.FormatItalic as MaterialFormatItalic
import androidx.compose.material.icons.filled.GraphicEq as MaterialGraphicEq
import androidx.compose.material.icons.filled.GridView as MaterialGridView
import androidx.compose.material.icons.filled.Groups as MaterialGroups
import androidx.compose.material.icons.filled.Handyman as MaterialHandyman
import androidx.compose.material.icons.filled.Highlight as MaterialHighlight
import androidx.compose.material.icons.filled.Image as MaterialImage
import androidx.compose.material.icons.filled.Key as MaterialKey
import androidx.compose.material.icons.filled.Keyboard as MaterialKeyboard
import androidx.compose.material.icons.filled.Landscape as MaterialLandscape
import androidx.compose.material.icons.filled.Language as MaterialLanguage
import androidx.compose.material.icons.filled.Layers as MaterialLayers
import androidx.compose.material.icons.filled.Lightbulb as MaterialLightbulb
import androidx.compose.material.icons.filled.Link as MaterialLink
import androidx.compose.material.icons.filled.MergeType as MaterialMergeType
import androidx.compose.material.icons.filled.Mic as MaterialMic
import androidx.compose.material.icons.filled.Monitor as MaterialMonitor
import androidx.compose.material.icons.filled.MonitorHeart as MaterialMonitorHeart
import androidx.compose.material.icons.filled.MoreHoriz as MaterialMoreHoriz
import androidx.compose.material.icons.filled.Movie as MaterialMovie
import androidx.compose.material.icons.filled.MusicNote as MaterialMusicNote
import androidx.compose.material.icons.filled.NearMe as MaterialNearMe
import androidx.compose.material.icons.filled.OndemandVideo as MaterialOndemandVideo
import androidx.compose.material.icons.filled.OpenInBrowser as MaterialOpenInBrowser
import androidx.compose.material.icons.filled.OpenWith as MaterialOpenWith
import androidx.compose.material.icons.filled.Palette as MaterialPalette
import androidx.compose.material.icons.filled.PanTool as MaterialPanTool
import androidx.compose.material.icons.filled.Pause as MaterialPause
import androidx.compose.material.icons.filled.PhoneAndroid as MaterialPhoneAndroid
import androidx.compose.material.icons.filled.PhotoLibrary as MaterialPhotoLibrary
import androidx.compose.material.icons.filled.PictureInPictureAlt as MaterialPictureInPictureAlt
import androidx.compose.material.icons.filled.Polyline as MaterialPolyline
import androidx.compose.material.icons.filled.PushPin as MaterialPushPin
import androidx.compose.material.icons.filled.QrCode2 as MaterialQrCode2
import androidx.compose.material.icons.filled.RadioButtonUnchecked as MaterialRadioButtonUnchecked
import androidx.compose.material.icons.filled.Remove as MaterialRemove
import androidx.compose.material.icons.filled.Repeat as MaterialRepeat
import androidx.compose.material.icons.filled.Restore as MaterialRestore
import androidx.compose.material.icons.filled.Route as MaterialRoute
import androidx.compose.material.icons.filled.Save as MaterialSave
import androidx.compose.material.icons.filled.Schedule as MaterialSchedule
import androidx.compose.material.icons.filled.SelectAll as MaterialSelectAll
import androidx.compose.material.icons.filled.SelfImprovement as MaterialSelfImprovement
import androidx.compose.material.icons.filled.SkipNext as MaterialSkipNext
import androidx.compose.material.icons.filled.SkipPrevious as MaterialSkipPrevious
import androidx.compose.material.icons.filled.SpaceDashboard as MaterialSpaceDashboard
import androidx.compose.material.icons.filled.Stop as MaterialStop
import androidx.compose.material.icons.filled.SwapHoriz as MaterialSwapHoriz
import androidx.compose.material.icons.filled.Sync as MaterialSync
import androidx.compose.material.icons.filled.TabletAndroid as MaterialTabletAndroid
import androidx.compose.material.icons.filled.Terminal as MaterialTerminal
import androidx.compose.material.icons.filled.TextFields as MaterialTextFields
import androidx.compose.material.icons.filled.Timer as MaterialTimer
import androidx.compose.material.icons.filled.Translate as MaterialTranslate
import androidx.compose.material.icons.filled.Tune as MaterialTune
import androidx.compose.material.icons.filled.Upload as MaterialUpload
import androidx.compose.material.icons.filled.VerticalAlignBottom as MaterialVerticalAlignBottom
import androidx.compose.material.icons.filled.VerticalAlignCenter as MaterialVerticalAlignCenter
import androidx.compose.material.icons.filled.VerticalAlignTop as MaterialVerticalAlignTop
import androidx.compose.material.icons.filled.Videocam as MaterialVideocam
import androidx.compose.material.icons.filled.ViewInAr as MaterialViewInAr
import androidx.compose.material.icons.filled.Visibility as MaterialVisibility
import androidx.compose.material.icons.filled.WavingHand as MaterialWavingHand
import androidx.compose.material.icons.filled.Wifi as MaterialWifi
import androidx.compose.material.icons.filled.WifiOff as MaterialWifiOff
import androidx.compose.material.icons.filled.WorkspacePremium as MaterialWorkspacePremium
import androidx.compose.material.icons.filled.ZoomIn as MaterialZoomIn
import androidx.compose.material.icons.filled.ZoomOut as MaterialZoomOut

/**
 * Filled icons the screens import from this package. Each name hands back the material-icons-extended
 * icon of the same name, so the callers keep their `Icons.Default.X` lines and imports.
 */
val Icons.Filled.Accessibility: ImageVector get() = Icons.Filled.MaterialAccessibility
/**
 * Each property pairs with one aliased import above, in the same alphabetical order, so adding an
 * icon takes both lines. The alias gives the library property a different name, so the getter
 * refers to it and not to the property being declared. intentActions uses this one for the
 * character action of the ANIM card.
 */
val Icons.Filled.AccessibilityNew: ImageVector get() = Icons.Filled.MaterialAccessibilityNew
val Icons.Filled.AddPhotoAlternate: ImageVector get() = Icons.Filled.MaterialAddPhotoAlternate
val Icons.Filled.AutoAwesome: ImageVector get() = Icons.Filled.MaterialAutoAwesome
val Icons.Filled.AutoFixHigh: ImageVector get() = Icons.Filled.MaterialAutoFixHigh
val Icons.Filled.Block: ImageVector get() = Icons.Filled.MaterialBlock
val Icons.Filled.CameraFront: ImageVector get() = Icons.Filled.MaterialCameraFront
val Icons.Filled.CenterFocusStrong: ImageVector get() = Icons.Filled.MaterialCenterFocusStrong
val Icons.Filled.ChatBubble: ImageVector get() = Icons.Filled.MaterialChatBubble
val Icons.Filled.Checkroom: ImageVector get() = Icons.Filled.MaterialCheckroom
/**
 * Removing or renaming any property here breaks every file that imports that name from this
 * package. intentActions alone imports fifteen of them.
 */
val Icons.Filled.Close: ImageVector get() = Icons.Filled.MaterialClose
val Icons.Filled.CloudUpload: ImageVector get() = Icons.Filled.MaterialCloudUpload
/**
 * Icon of the slides action on the DESIGN card, which runs h.newSlides directly.
 */
val Icons.Filled.CoPresent: ImageVector get() = Icons.Filled.MaterialCoPresent
val Icons.Filled.Colorize: ImageVector get() = Icons.Filled.MaterialColorize
val Icons.Filled.ContentCopy: ImageVector get() = Icons.Filled.MaterialContentCopy
val Icons.Filled.ContentCut: ImageVector get() = Icons.Filled.MaterialContentCut
val Icons.Filled.ContentPaste: ImageVector get() = Icons.Filled.MaterialContentPaste
val Icons.Filled.CropFree: ImageVector get() = Icons.Filled.MaterialCropFree
val Icons.Filled.DeleteForever: ImageVector get() = Icons.Filled.MaterialDeleteForever
/**
 * Icon of the DOCS card's pdf action, which runs h.openPdf directly.
 */
val Icons.Filled.Description: ImageVector get() = Icons.Filled.MaterialDescription
val Icons.Filled.Diamond: ImageVector get() = Icons.Filled.MaterialDiamond
val Icons.Filled.DoneAll: ImageVector get() = Icons.Filled.MaterialDoneAll
val Icons.Filled.DragIndicator: ImageVector get() = Icons.Filled.MaterialDragIndicator
/**
 * These are computed on every read rather than stored, so this package holds no copy of any icon.
 * Whatever caching happens is up to the library property the getter reads.
 */
val Icons.Filled.FiberManualRecord: ImageVector get() = Icons.Filled.MaterialFiberManualRecord
val Icons.Filled.FileCopy: ImageVector get() = Icons.Filled.MaterialFileCopy
val Icons.Filled.FileOpen: ImageVector get() = Icons.Filled.MaterialFileOpen
val Icons.Filled.FilterNone: ImageVector get() = Icons.Filled.MaterialFilterNone
val Icons.Filled.Flag: ImageVector get() = Icons.Filled.MaterialFlag
val Icons.Filled.Folder: ImageVector get() = Icons.Filled.MaterialFolder
val Icons.Filled.FolderOpen: ImageVector get() = Icons.Filled.MaterialFolderOpen
val Icons.Filled.FormatAlignCenter: ImageVector get() = Icons.Filled.MaterialFormatAlignCenter
val Icons.Filled.FormatAlignJustify: ImageVector get() = Icons.Filled.MaterialFormatAlignJustify
val Icons.Filled.FormatAlignLeft: ImageVector get() = Icons.Filled.MaterialFormatAlignLeft
val Icons.Filled.FormatAlignRight: ImageVector get() = Icons.Filled.MaterialFormatAlignRight
val Icons.Filled.FormatBold: ImageVector get() = Icons.Filled.MaterialFormatBold
val Icons.Filled.FormatColorText: ImageVector get() = Icons.Filled.MaterialFormatColorText
val Icons.Filled.FormatItalic: ImageVector get() = Icons.Filled.MaterialFormatItalic
val Icons.Filled.GraphicEq: ImageVector get() = Icons.Filled.MaterialGraphicEq
val Icons.Filled.GridView: ImageVector get() = Icons.Filled.MaterialGridView
/**
 * Icon of the class_new action on the EDU card.
 */
val Icons.Filled.Groups: ImageVector get() = Icons.Filled.MaterialGroups
val Icons.Filled.Handyman: ImageVector get() = Icons.Filled.MaterialHandyman
val Icons.Filled.Highlight: ImageVector get() = Icons.Filled.MaterialHighlight
/**
 * Icon of the poster action on the DESIGN card. It is a vector read off Icons.Filled, not the
 * foundation Image composable that onboardingContent calls to draw page pictures.
 */
val Icons.Filled.Image: ImageVector get() = Icons.Filled.MaterialImage
val Icons.Filled.Key: ImageVector get() = Icons.Filled.MaterialKey
val Icons.Filled.Keyboard: ImageVector get() = Icons.Filled.MaterialKeyboard
val Icons.Filled.Landscape: ImageVector get() = Icons.Filled.MaterialLandscape
val Icons.Filled.Language: ImageVector get() = Icons.Filled.MaterialLanguage
val Icons.Filled.Layers: ImageVector get() = Icons.Filled.MaterialLayers
val Icons.Filled.Lightbulb: ImageVector get() = Icons.Filled.MaterialLightbulb
val Icons.Filled.Link: ImageVector get() = Icons.Filled.MaterialLink
val Icons.Filled.MergeType: ImageVector get() = Icons.Filled.MaterialMergeType
/**
 * Icon of the speech action on the VIDEO card.
 */
val Icons.Filled.Mic: ImageVector get() = Icons.Filled.MaterialMic
val Icons.Filled.Monitor: ImageVector get() = Icons.Filled.MaterialMonitor
val Icons.Filled.MonitorHeart: ImageVector get() = Icons.Filled.MaterialMonitorHeart
val Icons.Filled.MoreHoriz: ImageVector get() = Icons.Filled.MaterialMoreHoriz
/**
 * Shared by two actions, cartoon on the ANIM card and film on the VIDEO card, so changing what it
 * returns changes both.
 */
val Icons.Filled.Movie: ImageVector get() = Icons.Filled.MaterialMovie
/**
 * Icon of the music action on the VIDEO card.
 */
val Icons.Filled.MusicNote: ImageVector get() = Icons.Filled.MaterialMusicNote
val Icons.Filled.NearMe: ImageVector get() = Icons.Filled.MaterialNearMe
val Icons.Filled.OndemandVideo: ImageVector get() = Icons.Filled.MaterialOndemandVideo
val Icons.Filled.OpenInBrowser: ImageVector get() = Icons.Filled.MaterialOpenInBrowser
val Icons.Filled.OpenWith: ImageVector get() = Icons.Filled.MaterialOpenWith
val Icons.Filled.Palette: ImageVector get() = Icons.Filled.MaterialPalette
val Icons.Filled.PanTool: ImageVector get() = Icons.Filled.MaterialPanTool
val Icons.Filled.Pause: ImageVector get() = Icons.Filled.MaterialPause
val Icons.Filled.PhoneAndroid: ImageVector get() = Icons.Filled.MaterialPhoneAndroid
/**
 * Icon of the social action on the DESIGN card. That action has no direct run and lists one choice
 * per SOCIAL aspect instead.
 */
val Icons.Filled.PhotoLibrary: ImageVector get() = Icons.Filled.MaterialPhotoLibrary
val Icons.Filled.PictureInPictureAlt: ImageVector get() = Icons.Filled.MaterialPictureInPictureAlt
val Icons.Filled.Polyline: ImageVector get() = Icons.Filled.MaterialPolyline
val Icons.Filled.PushPin: ImageVector get() = Icons.Filled.MaterialPushPin
val Icons.Filled.QrCode2: ImageVector get() = Icons.Filled.MaterialQrCode2
val Icons.Filled.RadioButtonUnchecked: ImageVector get() = Icons.Filled.MaterialRadioButtonUnchecked
val Icons.Filled.Remove: ImageVector get() = Icons.Filled.MaterialRemove
val Icons.Filled.Repeat: ImageVector get() = Icons.Filled.MaterialRepeat
val Icons.Filled.Restore: ImageVector get() = Icons.Filled.MaterialRestore
val Icons.Filled.Route: ImageVector get() = Icons.Filled.MaterialRoute
val Icons.Filled.Save: ImageVector get() = Icons.Filled.MaterialSave
/**
 * Icon of the assignments action on the EDU card.
 */
val Icons.Filled.Schedule: ImageVector get() = Icons.Filled.MaterialSchedule
val Icons.Filled.SelectAll: ImageVector get() = Icons.Filled.MaterialSelectAll
val Icons.Filled.SelfImprovement: ImageVector get() = Icons.Filled.MaterialSelfImprovement
val Icons.Filled.SkipNext: ImageVector get() = Icons.Filled.MaterialSkipNext
val Icons.Filled.SkipPrevious: ImageVector get() = Icons.Filled.MaterialSkipPrevious
/**
 * Icon of the class_join action on the EDU card.
 */
val Icons.Filled.SpaceDashboard: ImageVector get() = Icons.Filled.MaterialSpaceDashboard
val Icons.Filled.Stop: ImageVector get() = Icons.Filled.MaterialStop
val Icons.Filled.SwapHoriz: ImageVector get() = Icons.Filled.MaterialSwapHoriz
val Icons.Filled.Sync: ImageVector get() = Icons.Filled.MaterialSync
val Icons.Filled.TabletAndroid: ImageVector get() = Icons.Filled.MaterialTabletAndroid
val Icons.Filled.Terminal: ImageVector get() = Icons.Filled.MaterialTerminal
/**
 * Icon of the proforma action on the DOCS card, which offers two choices instead of a direct run.
 */
val Icons.Filled.TextFields: ImageVector get() = Icons.Filled.MaterialTextFields
val Icons.Filled.Timer: ImageVector get() = Icons.Filled.MaterialTimer
val Icons.Filled.Translate: ImageVector get() = Icons.Filled.MaterialTranslate
val Icons.Filled.Tune: ImageVector get() = Icons.Filled.MaterialTune
val Icons.Filled.Upload: ImageVector get() = Icons.Filled.MaterialUpload
val Icons.Filled.VerticalAlignBottom: ImageVector get() = Icons.Filled.MaterialVerticalAlignBottom
val Icons.Filled.VerticalAlignCenter: ImageVector get() = Icons.Filled.MaterialVerticalAlignCenter
val Icons.Filled.VerticalAlignTop: ImageVector get() = Icons.Filled.MaterialVerticalAlignTop
/**
 * Icon of the record action on the VIDEO card.
 */
val Icons.Filled.Videocam: ImageVector get() = Icons.Filled.MaterialVideocam
/**
 * Icon of the scene3d action on the ANIM card.
 */
val Icons.Filled.ViewInAr: ImageVector get() = Icons.Filled.MaterialViewInAr
val Icons.Filled.Visibility: ImageVector get() = Icons.Filled.MaterialVisibility
val Icons.Filled.WavingHand: ImageVector get() = Icons.Filled.MaterialWavingHand
val Icons.Filled.Wifi: ImageVector get() = Icons.Filled.MaterialWifi
val Icons.Filled.WifiOff: ImageVector get() = Icons.Filled.MaterialWifiOff
/**
 * Icon of the sign action on the DOCS card.
 */
val Icons.Filled.WorkspacePremium: ImageVector get() = Icons.Filled.MaterialWorkspacePremium
val Icons.Filled.ZoomIn: ImageVector get() = Icons.Filled.MaterialZoomIn
/**
 * The property list ends here, in step with the imports. A property with no matching import fails
 * to compile, because its getter names an unresolved alias; an import with no property is simply
 * unused.
 */
val Icons.Filled.ZoomOut: ImageVector get() = Icons.Filled.MaterialZoomOut
