/*
 * Holds the app's fixed catalogue of help lessons and hands it out in translated form. The private
 * list is filled once, when the object is first initialised, with fifteen Lesson values. Each is
 * built from Turkish text, an icon string, two template kinds, an optional Tool and a list of
 * steps. Callers read the list through all, whose getter maps every lesson to a copy in which the
 * title, the summary and each step have passed through tr, with the other fields kept as stored.
 * Because all is a getter, every read builds a fresh list and calls tr again.
 */
package com.dorviren.jointo

// Uygulamada yardım dersleri
object Lessons {
    /**
     * Built with apply on an ArrayList and exposed only as a read-only List. The entry order here
     * is the order all returns, because the map in all keeps positions. Editing any title, summary
     * or step string here changes the exact text handed to tr.
     */
    private val raw: List<Lesson> = ArrayList<Lesson>().apply {
    // Only this entry passes a ninth argument, true, and every other entry leaves that parameter
    // to its default. Its Tool argument is null, as it is in four other entries, so the
    // constructor has to accept a missing tool.
    add(Lesson("Sahneleri birleştir, çizgi film yap", 4, "🎞️",
        "Sahneleri arka arkaya diz, aralarına geçiş koy, başlık ve müzikle tek video çıkar.",
        TemplateKind.CAT, TemplateKind.CAT, null, listOf(
        "Bu örnek filmde bir başlık kartı ve iki sahne hazır; ▶ ile izle.",
        "Sahnelerin arasındaki pembe geçiş düğmesine dokun: Kesme, Kararma, Geçiş, Kaydırma, Silme arasında değişir.",
        "Sahne ekle → Yeni sahne ile kendi sahneni çiz ya da projelerinden birini ekle.",
        "Bir sahneyi seç; ‹ › ile sırasını değiştir, Tekrar ile uzat, Sahneyi düzenle ile içine gir.",
        "Üstteki ♪ ile film müziği seç.",
        "Dışa aktar → Filmi hazırla: her şey tek bir MP4'te."
    ), true))
    // Six steps. The title and the summary go through tr as whole strings, separately from the
    // steps, which tr receives one at a time in list order.
    add(Lesson("Yazı, konuşma balonu ve kement", 3, "✍️",
        "Sahneye yazı ve balon ekle; kementle parçaları seçip taşı, büyüt, döndür.",
        TemplateKind.CAT, TemplateKind.CAT, Tool.TEXT, listOf(
        "Yazı aracı seçili: tuvalin üst kısmına dokun, bir şey yaz, balon türünü seç.",
        "Tüm karelere açıksa yazı bütün animasyonda görünür.",
        "Var olan yazıya tekrar dokunursan düzenler ya da silersin.",
        "Çiz sekmesinden Kement'i seç; kedinin başının çevresini çiz.",
        "Kutunun içinden sürükle: taşınır. Köşedeki tutamaktan büyüt, üstteki yeşil tutamaktan döndür.",
        "Kopyala → başka bir karede Yapıştır; ya da Tüm karelere."
    )))
    // These steps use escaped double quotes around quoted labels. The walking lesson further down
    // uses typographic quotes, which need no escaping.
    add(Lesson("İki kukla, katman efektleri", 3, "👯",
        "Sahneye ikinci bir karakter koy, sadece birini hareket ettir, katmanlarla oyna.",
        TemplateKind.PITIR, TemplateKind.PITIR, null, listOf(
        "Sihir → Kukla ile ikinci bir kukla ekle; yanına yerleşir.",
        "İskelet → Poz aracıyla yeni kuklayı mor kökünden tutup yerini ayarla.",
        "Sihir → Hareket: \"Kim hareket etsin?\" kısmından yeni kuklayı seç ve bir hareket ver.",
        "Üstteki katman simgesine dokun; bir katmanın opaklığını ve karışım modunu (Çarp, Ekran…) değiştir.",
        "Poz aracında Sabitle modu: bir ayağa dokun, gövdeyi oynatınca ayak yerinde kalır."
    )))
    // Four steps with a null Tool. The numbers in the step text are part of the strings, not
    // separate fields, so they go through tr along with the rest of each sentence.
    add(Lesson("Kendi bedeninle canlandır", 2, "🕺",
        "Kameranın karşısında hareket et; kukla senin gibi hareket etsin.",
        TemplateKind.PITIR, TemplateKind.PITIR, null, listOf(
        "Telefonu bir yere dayayıp 2-3 metre geri çekil.",
        "Sihir sekmesinde Kamerayla'ya dokun.",
        "İskeletin üzerinde göründüğünde süreyi seç ve kayda bas.",
        "3 saniye sonra hareket etmeye başla; kayıt bitince kukla senin hareketini yapar."
    )))
    // Has the same template kinds and the same null Tool as the first entry, but without the ninth
    // argument.
    add(Lesson("Karakterini konuştur", 3, "💬",
        "Sesini kaydet, ağız sesinle oynasın; konuşma balonu ekle.",
        TemplateKind.CAT, TemplateKind.CAT, null, listOf(
        "Sihir sekmesinde Seslendir'e dokun, konuşan kuklayı seç.",
        "Kırmızı düğmeye bas ve konuş; bitince tekrar bas.",
        "▶ ile oynat: kuklanın ağzı sesinle birlikte açılıp kapanır.",
        "Çiz sekmesinde Yazı'yı seç, tuvale dokun ve konuşma balonu ekle.",
        "Dışa aktar → MP4: sesin ve balon videoda."
    )))
    // Passes Tool.CAMERA. The two TemplateKind arguments are equal here, as they are in every
    // entry except the sun, ball and bone lessons.
    add(Lesson("Kamera hareketiyle sinematik sahne", 3, "🎬",
        "Yakınlaştır, kaydır, katmanları süzülerek hareket ettir.",
        TemplateKind.ROBO, TemplateKind.ROBO, Tool.CAMERA, listOf(
        "Canlandır sekmesinde Kamera'yı seç; ilk karede çerçeveyi bırak.",
        "Son kareye git, çerçevenin köşesini içeri çekerek yakınlaştır.",
        "▶ ile oynat: kamera kendiliğinden yaklaşır.",
        "Dönüştür ile bir katmanı iki farklı anda farklı yere taşı; arası kendiliğinden canlanır."
    )))
    // The list is not sorted by the second argument. This entry, with 1, sits seventh, after
    // entries with 4, 3, 3, 2, 3 and 3.
    add(Lesson("Kuklayla 1 dakikada animasyon", 1, "✨",
        "Hazır bir kuklaya tek dokunuşla hareket ver, sahne seç ve paylaş.",
        TemplateKind.PITIR, TemplateKind.PITIR, null, listOf(
        "Alt şeritte Hareket'e dokun ve bir hareket seç (ör. Zıpla).",
        "▶ ile oynat; kukla seçtiğin hareketi yapsın.",
        "Sahne'ye dokun, arka planı değiştir.",
        "Dışa aktar → GIF ya da MP4 → Paylaş."
    )))
    // One step names a keyboard shortcut inside its text. Like every step it is a plain string, so
    // nothing in this object ties it to an actual key binding.
    add(Lesson("Karakteri bir yere yürüt", 2, "🚶",
        "Kuklanın varacağı yeri seç ya da yolunu çiz; yürüyüşü yol boyunca Jointo kendisi yapsın.",
        TemplateKind.CAT, TemplateKind.CAT, Tool.SELECT, listOf(
        "Seç aracıyla kuklaya tıkla; çevresinde mor bir çerçeve belirir.",
        "Kuklaya sağ tıkla ve “Yolda hareket ettir…”i seç (ya da Ctrl/⌘+Shift+Y).",
        "Tuvalde varış noktasına tıkla: kukla oraya dümdüz yürür. Kıvrımlı yol için basılı tutup sürükleyerek çiz.",
        "Üstteki panelden Yürü, Koş, Zıpla ya da Süzül'ü ve hızı seç; süre kendiliğinden önerilir.",
        "Pembe varış noktasını sürükleyerek yolu düzelt, sonra Enter ile uygula.",
        "▶ ile oynat. Kuklanın izlediği yol soluk noktalarla görünür; değiştirmek için aynı kareden yeniden uygula."
    )))
    // This is one of three entries whose two TemplateKind arguments differ, here BALL then BLANK.
    // The other two are the ball lesson (BALL, BLANK) and the bone lesson (RIG_DOLL, BLANK).
    add(Lesson("Güneşi döndür", 2, "☀️",
        "Bir güneş çiz ya da görsel ekle, daire yolunda döndür; süresini zaman çizelgesinde sündürerek ayarla.",
        TemplateKind.BALL, TemplateKind.BLANK, Tool.SHAPE, listOf(
        "Şekil aracıyla sarı bir daire çiz: bu senin güneşin (ya da Görsel ile bir güneş resmi ekle).",
        "Seç aracıyla güneşe tıkla, sonra sağ tıkla ve “Yolda hareket ettir…”i seç.",
        "Biçim olarak Daire'yi seç ve dönme merkezine tıkla: güneş bu noktanın çevresinde döner.",
        "Tam tur ve Saat yönü seçili kalsın; Döngülü'yü aç ve Enter ile uygula.",
        "Zaman çizelgesindeki mor hareket bloğunun sağ kenarını sürükle: güneş daha yavaş ya da daha hızlı döner.",
        "S biçiminde bir yol için Eğri'yi seç: tıklayarak noktaları koy, sürükleyerek kıvrımları çek."
    )))
    // Six steps paired with Tool.POSE. The same tool, with ROBO for both template kinds, appears
    // again in the in-between-frames lesson below.
    add(Lesson("Anahtar karelerle animasyon", 3, "⏱️",
        "Başlangıç ve bitiş pozunu ver; aradaki hareketi Jointo saniye saniye tamamlasın.",
        TemplateKind.ROBO, TemplateKind.ROBO, Tool.POSE, listOf(
        "Zaman çizelgesinde Kareler yerine Anahtar'a dokun.",
        "⏱ ile süreyi 5 saniye yap.",
        "Cetvelde 0 sn'ye dokun, ◆ ile tüm pozu anahtarla.",
        "Cetvelde 4 sn'ye dokun ve kolu kaldır: kayıt açıkken anahtar kendiliğinden yazılır.",
        "Bir elmasa dokun, geçişi Yumuşak ya da Yavaşlayan yap; ▶ ile oynat.",
        "\"Uçtan çek\" modunda eli sürükle: kol kendiliğinden bükülür."
    )))
    // Only this entry uses Tool.FILL. Across the list the Tool values are TEXT, CAMERA, SELECT,
    // SHAPE, POSE twice, FILL and BRUSH three times, plus five nulls.
    add(Lesson("Kuklanı boya, müziğini seç", 2, "🎵",
        "Kuklanın her parçasını istediğin renge boya, animasyonuna müzik ekle.",
        TemplateKind.CAT, TemplateKind.CAT, Tool.FILL, listOf(
        "Renk dairesine dokunup bir renk seç.",
        "Boya kovası seçiliyken kuklanın bir parçasına dokun: tüm karelerde o renge boyanır.",
        "Alt şeritte Müzik'e dokun, bir parçayı dinleyip seç.",
        "▶ ile oynat; müzik animasyonla birlikte çalar.",
        "Dışa aktar → MP4: müzik videoya eklenir."
    )))
    // BALL then BLANK again. Its four steps are the fewest in the list, a count shared with
    // several other entries.
    add(Lesson("İlk kare kare animasyonun", 3, "🎈",
        "Bir topu karelerle zıplat; soğan kabuğu önceki kareyi soluk gösterir.",
        TemplateKind.BALL, TemplateKind.BLANK, Tool.BRUSH, listOf(
        "Fırça'yı seç, tuvalin altına bir top çiz.",
        "Zaman çizelgesindeki + ile yeni kare ekle.",
        "Soluk görünen önceki topa bakarak topu biraz yukarı çiz.",
        "4-6 kare böyle devam et, sonra ▶ ile oynat."
    )))
    // Its second argument of 4 matches the first entry, and 4 is the highest value in the list.
    // The template kinds are RIG_DOLL then BLANK.
    add(Lesson("Kemik ekle, çizimi bağla", 4, "🦴",
        "Kendi çizdiğin karaktere iskelet kur; böylece yeniden çizmeden hareket ettir.",
        TemplateKind.RIG_DOLL, TemplateKind.BLANK, Tool.BRUSH, listOf(
        "Fırça ile basit bir karakter çiz (baş, gövde, kollar, bacaklar).",
        "Kemik aracını seç; kalçadan boyna doğru sürükle.",
        "Bir kemiğin ucundan başlayıp sürüklersen ona bağlı yeni kemik eklenir (kol, bacak).",
        "Bağla aracında \"Hepsini bağla\"ya dokun: çizgiler en yakın kemiğe yapışır.",
        "Poz aracıyla bir kemiği sürükle: çizimin onunla döner."
    )))
    // Reuses Tool.POSE and ROBO for both template kinds, the same combination as the keyframe
    // lesson.
    add(Lesson("Poz ver, ara kareyi Jointo üretsin", 3, "🤖",
        "İki poz arasında yumuşak geçişi otomatik oluştur.",
        TemplateKind.ROBO, TemplateKind.ROBO, Tool.POSE, listOf(
        "Poz aracıyla Robo'nun kolunu yukarı kaldır.",
        "Kopyala (⧉) ile kareyi çoğalt, yeni karede kolu aşağı indir.",
        "Önceki kareye dön, ⋮ menüsünden \"3 ara kare ekle\"yi seç.",
        "▶ ile oynat: geçiş artık akıcı."
    )))
    // This is the last entry added, so it comes last in all. After the apply block closes, nothing
    // in this object changes raw again.
    add(Lesson("Sanatsal fırçalar", 2, "🎨",
        "Mürekkep, neon, pastel, sprey ve sulu boya ile karakterini süsle.",
        TemplateKind.CAT, TemplateKind.CAT, Tool.BRUSH, listOf(
        "Fırça'yı seç; üstteki şeritten Neon'u dene.",
        "Pastel ve Sulu boya ile yumuşak dokular oluştur.",
        "Opaklık ile katmanlı renkler elde et.",
        "Boya kovasıyla kapalı alanları tek dokunuşla doldur."
    )))
    } // lessons list

    // Ders başlığı/özet/adımlarını aktif dile göre döndür
    val all: List<Lesson>
        get() = raw.map { l ->
            l.copy(title = tr(l.title), summary = tr(l.summary), steps = l.steps.map(::tr))
        }

}
