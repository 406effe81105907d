package com.dorviren.jointo

import java.util.concurrent.TimeUnit

/**
 * Windows üst düzey görünür pencere numaralandırma —
 * PowerShell + P/Invoke (EnumWindows / GetWindowText / GetWindowRect / GetWindowThreadProcessId).
 */
object RecWin {
    /**
     * Any failure, such as PowerShell missing or a non-numeric frame field, yields an empty list
     * rather than a partial one.
     */
    fun windows(): List<RecWindow> = runCatching {
        // Errors are merged into stdout; such lines rarely have seven fields, so they are dropped.
        // The script only prints visible windows with a non-empty title wider than 80 pixels.
        val p = ProcessBuilder(
            "powershell", "-NoProfile", "-NonInteractive", "-Command", PS,
        ).redirectErrorStream(true).start()
        // Reading the output to the end first means a full pipe cannot stall the process.
        val out = p.inputStream.bufferedReader(Charsets.UTF_8).readText()
        p.waitFor(10, TimeUnit.SECONDS)
        out.lines().mapNotNull { ln ->
            // Başlık '|' içerebilir: en çok 7 parçaya böl
            val a = ln.split('|', limit = 7)
            // An unparseable handle or pid becomes 0 rather than dropping the line.
            if (a.size < 7) null else RecWindow(
                id = a[0].toLongOrNull() ?: 0L,
                pid = a[1].toLongOrNull() ?: 0L,
                app = "",
                title = a[6],
                x = a[2].toInt(), y = a[3].toInt(), w = a[4].toInt(), h = a[5].toInt(),
            )
        }.filter { it.title != "Jointo Kayıt" }
    }.getOrDefault(emptyList())

    // EnumWindows görünür üst düzey pencereleri verir; her biri için tanıtıcı, pid, çerçeve ve başlık
    // '|' ile ayrılmış bir satır olarak yazılır. Kotlin şablonlarıyla çakışmasın diye PowerShell
    // değişkenlerindeki '$' yerine '¤' yazılır, sonra değiştirilir.
    private val PS = """
Add-Type @'
using System; using System.Text; using System.Runtime.InteropServices;
public class JW {
  public delegate bool P(IntPtr h, IntPtr l);
  [DllImport("user32.dll")] public static extern bool EnumWindows(P p, IntPtr l);
  [DllImport("user32.dll")] public static extern bool IsWindowVisible(IntPtr h);
  [DllImport("user32.dll")] public static extern int GetWindowText(IntPtr h, StringBuilder s, int n);
  [DllImport("user32.dll")] public static extern bool GetWindowRect(IntPtr h, out R r);
  [DllImport("user32.dll")] public static extern uint GetWindowThreadProcessId(IntPtr h, out uint pid);
  public struct R { public int L, T, Rr, B; }
}
'@
[JW]::EnumWindows({ param(¤h, ¤l)
  if ([JW]::IsWindowVisible(¤h)) { ¤sb = New-Object System.Text.StringBuilder 256; [void][JW]::GetWindowText(¤h, ¤sb, 256)
    ¤r = New-Object JW+R; [void][JW]::GetWindowRect(¤h, [ref]¤r); ¤p = 0; [void][JW]::GetWindowThreadProcessId(¤h, [ref]¤p)
    if (¤sb.Length -gt 0 -and (¤r.Rr - ¤r.L) -gt 80) { Write-Output ("{0}|{1}|{2}|{3}|{4}|{5}|{6}" -f ¤h, ¤p, ¤r.L, ¤r.T, (¤r.Rr - ¤r.L), (¤r.B - ¤r.T), ¤sb.ToString()) } }
  return ¤true }, [IntPtr]::Zero) | Out-Null
""".replace('¤', '$')
}
