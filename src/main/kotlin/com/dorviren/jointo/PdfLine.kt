package com.dorviren.jointo

import org.apache.pdfbox.pdmodel.font.PDFont

// Bir PDF satırı: metin, x konumu, taban çizgisi base, genişlik, punto,
// font, stil, renk ve varsa PDFont. inForm varsayılan olarak yanlıştır.
class PdfLine(val text:String,val x:Float,val base:Float,val w:Float,val size:Float,
              val font:String,val bold:Boolean,val italic:Boolean,val color:Int,val pdFont:PDFont?,
              val inForm:Boolean=false)
