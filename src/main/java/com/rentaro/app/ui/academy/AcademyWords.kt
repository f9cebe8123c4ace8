/*
 * Supplies every tutorial label as a property fixed when the object is built, choosing Hindi or
 * English once from lang. Count and time helpers splice numbers or preformatted time strings into
 * phrases, and the Hindi forms put the total before the part. The vals never change, so a
 * different language needs a new instance.
 */
package com.rentaro.app.ui.academy

/**
 * The tutorial screens' labels in English, or in Hindi when [lang] is "hi".
 * The Hindi text keeps common English terms such as "lesson" in Latin letters.
 */
class AcademyWords(val lang: String) {
    /**
     * Exact, case-sensitive match: "hi" gives Hindi, while "HI", "hi-IN", an empty string or any
     * other code falls back to English.
     */
    private val hi = lang == "hi"

    /**
     * Same in both languages, like computerVersion, phoneVersion and back below.
     */
    val heading = "Rentaro Tutorials"
    val pitch = if (hi) "पहले caption से 3D tracking तक, एक बार में एक छोटा lesson।"
    else "From your first caption to 3D tracking, one short lesson at a time."
    val library = if (hi) "सभी lessons" else "All lessons"
    val search = if (hi) "Lessons खोजें" else "Search lessons"
    val all = if (hi) "सभी" else "All"
    val outline = if (hi) "Course की सूची" else "Course outline"
    val prev = if (hi) "पिछला" else "Previous"
    val next = if (hi) "अगला lesson" else "Next lesson"
    val watchedTag = if (hi) "देखा" else "Watched"
    val newTag = if (hi) "नया" else "New"
    val soon = if (hi) "जल्द" else "Soon"
    val soonTitle = if (hi) "जल्द आ रहा है" else "Coming soon"
    val soonBody = if (hi) "यह lesson अभी record हो रहा है। तैयार होते ही यहीं चलेगा।"
    else "This lesson is being recorded. It will play right here as soon as it is ready."
    val failBody = if (hi) "यह lesson load नहीं हो पाया। अपना connection देखें और फिर से कोशिश करें।"
    else "This lesson could not load. Check your connection and try again."
    val retry = if (hi) "फिर से कोशिश करें" else "Try again"
    val watchInEnglish = if (hi) "English में देखें" else "Watch in English"
    val upNext = if (hi) "अगला" else "Up next"
    val playNext = if (hi) "अगला चलाएँ" else "Play next"
    val replay = if (hi) "फिर से देखें" else "Replay"
    val finished = if (hi) "आपने हर lesson देख लिया" else "You watched every lesson"
    val finishedBody = if (hi) "पूरा course हो गया। अब कुछ शानदार बनाइए।"
    else "That is the whole course. Go make something great."
    val versionGroup = if (hi) "किस पर recorded" else "Recorded on"
    val computerVersion = "Computer"
    val phoneVersion = "Phone"
    val clear = if (hi) "Search साफ़ करें" else "Clear search"
    val back = "Projects"
    val continueTitle = if (hi) "जहाँ छोड़ा था, वहीं से देखें" else "Continue where you left off"
    val resume = if (hi) "आगे देखें" else "Resume"
    val playLesson = if (hi) "Lesson चलाएँ" else "Play lesson"

    /**
     * Uses the same English wording whatever lang is.
     */
    fun lessons(n: Int) = "$n lessons"
    /**
     * shown(3, 12) gives "3 of 12 lessons", or "12 में से 3 lessons" in Hindi.
     */
    fun shown(n: Int, of: Int) = if (hi) "$of में से $n lessons" else "$n of $of lessons"
    fun watched(n: Int, of: Int) = if (hi) "$of में से $n देखे" else "$n of $of watched"
    fun groupWatched(n: Int, of: Int) = if (hi) "$of में से $n" else "$n of $of"
    /**
     * Pads to at least two digits: 7 gives "Lesson 07", while 123 stays "Lesson 123".
     */
    fun lesson(n: Int) = "Lesson ${n.toString().padStart(2, '0')}"
    fun noMatch(q: String) =
        if (hi) "“$q” से कोई lesson नहीं मिला।"
        else "No lessons match “$q”."

    /**
     * t and of are inserted as given, so the caller formats both times.
     */
    fun resumeAt(t: String, of: String) =
        if (hi) "$of में से $t" else "$t of $of"
    fun resumeFrom(t: String) =
        if (hi) "$t से आगे देखें" else "Resume from $t"
}
