/*
 * Declares a fixed set of Family values, each pairing a quoted font-family string and generic
 * fallback with one FaceFile that names a font asset path and the weights it is declared for.
 * Static faces pass only minWeight, the single weight declared for that file, while the variable
 * faces also give a maximum weight and set variableWeight to true to cover a range. The values are
 * built once, when the object is first accessed.
 */
package com.rentaro.render.captions.looksdata

import com.rentaro.render.captions.engine.FaceFile
import com.rentaro.render.captions.engine.Family

/**
 * Font faces used by the "Looks" (grouped / stylized caption) styles, each paired with its
 * CSS-style font-family name.
 */
internal object LookFaces {
    // Variable face covering weights 100..900.
    val ARCHIVO = Family(
        "\"Archivo\", sans-serif",
        FaceFile("fonts/ArchivoVar-Latin.ttf", 100, 900, variableWeight = true),
    )

    /**
     * Like the other static faces, this one passes only minWeight; here that is 400.
     */
    val FREDOKA = Family("\"Fredoka One\", cursive", FaceFile("fonts/FredokaOne-Latin.ttf", minWeight = 400))

    val GLORIA = Family(
        "\"Gloria Hallelujah\", cursive",
        FaceFile("fonts/GloriaHallelujah-Latin.ttf", minWeight = 400),
    )

    val UNNA = Family("\"Unna\", serif", FaceFile("fonts/Unna-latin-400.ttf", minWeight = 400))

    val GLOOCK = Family("\"Gloock\", serif", FaceFile("fonts/Gloock-Latin.ttf", minWeight = 400))

    val ARCHIVO_BLACK = Family("\"Archivo Black\", sans-serif", FaceFile("fonts/ArchivoBlack-Latin.ttf", minWeight = 400))

    val INSTRUMENT_SERIF = Family("\"Instrument Serif\", serif", FaceFile("fonts/InstrumentSerif-Latin.ttf", minWeight = 400))

    /**
     * Declared at 700 rather than 400, in line with the Bold file it points to.
     */
    val DANCING = Family("\"Dancing Script\", cursive", FaceFile("fonts/DancingScript-Bold-Latin.ttf", minWeight = 700))

    // Variable face covering weights 200..700.
    val OSWALD = Family(
        "\"Oswald\", sans-serif",
        FaceFile("fonts/Oswald-latin-var.ttf", 200, 700, variableWeight = true),
    )

    val COURIER_PRIME = Family("\"Courier Prime\", monospace", FaceFile("fonts/CourierPrime-latin-400.ttf", minWeight = 400))

    val BAGEL = Family("\"Bagel Fat One\", cursive", FaceFile("fonts/BagelFatOne-Latin.ttf", minWeight = 400))

    val BLACK_HAN_SANS = Family("\"Black Han Sans\", sans-serif", FaceFile("fonts/looks/BlackHanSans-Latin.ttf", minWeight = 400))
    /**
     * Shares the exact PoppinsStory family string with POPPINS_600; the two differ only in
     * declared weight (800 vs 600) and in the italic flag, which only this face sets.
     */
    val POPPINS_800I = Family(
        "\"PoppinsStory\", sans-serif",
        FaceFile("fonts/PoppinsStory-800i-Latin.ttf", minWeight = 800, italic = true),
    )
    val BEBAS = Family("\"Bebas Neue\", sans-serif", FaceFile("fonts/BebasNeue-Latin.ttf", minWeight = 400))
    val MYNERVE = Family("\"Mynerve\", cursive", FaceFile("fonts/Mynerve-Latin.ttf", minWeight = 400))
    /**
     * Declared at 700 even though the file name carries no weight.
     */
    val KALAM = Family("\"LyricKalam\", cursive", FaceFile("fonts/looks/LyricKalam-Latin.ttf", minWeight = 700))
    val BBH_BARTLE = Family("\"BBH Bartle\", sans-serif", FaceFile("fonts/looks/BBHBartle-Latin.ttf", minWeight = 400))
    /**
     * Variable face over the full 100..900 range, like ARCHIVO, but loaded from the fonts/looks/
     * directory.
     */
    val GEIST = Family(
        "\"Geist\", sans-serif",
        FaceFile("fonts/looks/Geist-Latin.ttf", 100, 900, variableWeight = true),
    )

    val ABRIL = Family("\"Abril Fatface\", serif", FaceFile("fonts/looks/AbrilFatface-Latin.ttf", minWeight = 400))

    val POPPINS_600 = Family(
        "\"PoppinsStory\", sans-serif",
        FaceFile("fonts/looks/PoppinsStory-600-Latin.ttf", minWeight = 600),
    )

    /**
     * Passes the range as named minWeight and maxWeight arguments, where ARCHIVO passes them
     * positionally. The asset lives under aiedits/fonts rather than fonts.
     */
    val INTER_TEXT = Family(
        "\"Inter Text\", sans-serif",
        FaceFile("aiedits/fonts/Inter-latin-var.ttf", minWeight = 100, maxWeight = 900, variableWeight = true),
    )
    val INTER_TIGHT = Family(
        "\"Inter Tight\", sans-serif",
        FaceFile("aiedits/fonts/InterTight-latin-var.ttf", minWeight = 100, maxWeight = 900, variableWeight = true),
    )
    val PINYON = Family("\"Pinyon Script\", cursive", FaceFile("aiedits/fonts/PinyonScript-latin-400.ttf", minWeight = 400))

    val RUBIK_SPRAY = Family("\"Rubik Spray Paint\", cursive", FaceFile("fonts/looks/RubikSprayPaint-Latin.ttf", minWeight = 400))
    val KAUSHAN = Family("\"Kaushan Script\", cursive", FaceFile("fonts/KaushanScript-Regular.ttf", minWeight = 400))
    val SPECIAL_ELITE = Family("\"Special Elite\", monospace", FaceFile("fonts/looks/SpecialElite-Latin.ttf", minWeight = 400))
    /**
     * This string and the two below add a parenthesized suffix after the quoted name. As a result,
     * they are not equal to the plain PoppinsStory string used by POPPINS_600 and POPPINS_800I,
     * even though all of them point at PoppinsStory files.
     */
    val POPPINS_700 = Family("\"PoppinsStory\" (Bold), sans-serif", FaceFile("fonts/PoppinsStory-700-Latin.ttf", minWeight = 700))

    /** Poppins 700 face for Devanagari text. */
    val POPPINS_700_DEVA = Family("\"PoppinsStory\" (Bold Devanagari), sans-serif", FaceFile("fonts/PoppinsStory-700-Deva.ttf", minWeight = 700))
    /**
     * Upright 800 counterpart of POPPINS_800I, declared without the italic flag.
     */
    val POPPINS_800 = Family("\"PoppinsStory\" (ExtraBold), sans-serif", FaceFile("fonts/PoppinsStory-800-Latin.ttf", minWeight = 800))
}
