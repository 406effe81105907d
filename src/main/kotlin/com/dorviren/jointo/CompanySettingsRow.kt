package com.dorviren.jointo

import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dorviren.jointo.icons.filled.Groups

/** The companies line of the settings: how many there are; a tap opens the companies sheet. */
@Composable
fun CompanySettingsRow() {
    var manage by remember { mutableStateOf(false) }
    val n = remember(Companies.rev.intValue) { Companies.list().size }
    SettingsRow(Icons.Filled.Groups, tr("Şirketler"), trf("%d şirket", n)) { manage = true }
    if (manage) CompaniesManageSheet { manage = false }
}
