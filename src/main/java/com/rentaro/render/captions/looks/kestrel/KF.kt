/*
 * Holds the shared KFace catalog that the look code picks fonts from. Each face is built by one of
 * the Faces.kt helpers, which fix its files and unicode-range needs. Some faces are then adjusted
 * with copy to add a measured override or a space value.
 */
package com.rentaro.render.captions.looks.kestrel

/**
 * Kotlin initializes an object on first access, so every face here is built together when any one
 * of them is first used.
 */
object KF {
    val sans400 = splitFace("kst-sans-400", "PoppinsStory-400")
    val sans500 = splitFace("kst-sans-500", "PoppinsStory-500")
    val sans600 = splitFace("kst-sans-600", "PoppinsStory-600")
    val sans700 = splitFace("kst-sans-700", "PoppinsStory-700")
    val sans700i = splitFace("kst-sans-700i", "PoppinsStory-700i")
    val sans800i = splitFace("kst-sans-800i", "PoppinsStory-800i")
    val sans900 = splitFace("kst-sans-900", "PoppinsStory-900")
    val sans900i = splitFace("kst-sans-900i", "PoppinsStory-900i")
    val sans300 = splitFace("kst-sans-300", "PoppinsStory-300")
    val sans300i = splitFace("kst-sans-300i", "PoppinsStory-300i")
    val sans400i = splitFace("kst-sans-400i", "PoppinsStory-400i")
    /**
     * copy keeps the files and needs from latinPair and only sets space.
     */
    val serifDisplay = latinPair("kst-serif-display", "/fonts/LyricFraunces-Latin.woff2", "/fonts/LyricFraunces-LatinExt.woff2").copy(space = 0.163)
    val serifItalic = oneFace("kst-serif-italic", "/fonts/PlayfairDisplay-Italic.ttf")
    val serifNarrow = latinPair("kst-serif-narrow", "/fonts/InstrumentSerif-Latin.woff2", "/fonts/InstrumentSerif-LatinExt.woff2")
    val didone = latinPair("kst-didone", "/fonts/Gloock-Latin.woff2", "/fonts/Gloock-LatinExt.woff2")
    val wideHeavy = oneFace("kst-wide-heavy", "/fonts/Montserrat-Black.ttf")
    val wideBold = oneFace("kst-wide-bold", "/fonts/Montserrat-Bold.ttf")
    val wideText = oneFace("kst-wide-text", "/fonts/Montserrat-VariableFont_wght.ttf").copy(space = 0.262)
    val narrow = latinPair("kst-narrow", "/fonts/BebasNeue-Latin.woff2", "/fonts/BebasNeue-LatinExt.woff2").copy(space = 0.155)
    /**
     * vertOf reads the cap height from this measured value instead of from the file's own metrics.
     */
    val script = oneFace("kst-script", "/fonts/KaushanScript-Regular.ttf").copy(measured = FaceMeasured(0.93, 0.83), space = 0.243)
    val plain = oneFace("kst-plain", "/fonts/Inter.ttf").copy(space = 0.250)
    val plainBold = oneFace("kst-plain-bold", "/fonts/Inter-Bold.ttf")
    val chunky = oneFace("kst-chunky", "/fonts/RubikBlack.ttf")
    /**
     * Built with withRupee, so the second file covers only the rupee sign. It is also the file
     * that widthOf falls back to for codepoints without metrics.
     */
    val typewriter = withRupee("kst-typewriter", "/fonts/SpecialElite-Latin.woff2", "/fonts/Tinos-Bold.ttf").copy(measured = FaceMeasured(0.72, 0.71))
    val fat = withRupee("kst-fat", "/fonts/BagelFatOne-Latin.woff2", "/fonts/Baloo2-ExtraBold-LatinExt.woff2").copy(measured = FaceMeasured(0.93, 0.74))
    val brush = oneFace("kst-brush", "/fonts/LobsterTwo-Italic.ttf").copy(space = 0.227)
}
