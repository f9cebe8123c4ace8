/*
 * Holds the editor's help content as one fixed list of topics and ranks those topics against a
 * typed query. Each topic's body is built with the authoring helpers (p, steps, note, kbd, split),
 * and the content is plain text with no formatting. The search turns everything into lowercase
 * strings and adds up plain substring hits per query term. The title, the joined keywords and the
 * flattened body are scored separately. Nothing is cached or mutated, so the list is read the same
 * way on every call and search can be called at any time with any string.
 */
package com.rentaro.app.ui.help

/**
 * The editor Help content: topics and the keyword search. Each topic carries
 * `keywords` used by [search].
 */
object HelpTopics {

    /**
     * Topics are grouped by category in section order, and that list order matters beyond display:
     * search sorts with a stable descending sort, so topics with equal scores come back in the
     * order they appear here. Keywords may be mixed case (the word-vs-line topic lists "WORD" and
     * "LINE") because search lowercases them. A keyword only has to be a substring match, so it
     * can bring in queries for words that never appear in the title or body, such as "hormozi" for
     * templates. Ids are plain strings and nothing here checks them for duplicates.
     */
    val all: List<HelpTopic> = listOf(
        // ───── Getting started ─────
        HelpTopic(
            "upload", "Upload a video and get captions", HelpCategory.START,
            listOf("new project", "start", "transcribe", "import", "file", "format", "mp4", "size limit", "2gb", "4k", "languages"),
            listOf(
                steps(
                    "From the dashboard, drop a video onto the upload zone (or click it to browse). Any common format and any size works, 4K included.",
                    "Pick the spoken language and a writing system in the window that opens.",
                    "Hit Start: Rentaro transcribes the audio and builds word timed captions, usually in about 30 seconds.",
                ),
                note("If nothing happens after upload, check the video actually has speech. Silent clips produce no captions."),
            ),
        ),
        HelpTopic(
            "writing-system", "Native, Roman or English: which script should I pick?", HelpCategory.START,
            listOf("hinglish", "transliteration", "devanagari", "translate", "script", "language", "roman", "english", "weird captions", "wrong language"),
            listOf(
                p("The writing system decides how the captions are written, not what was spoken:"),
                steps(
                    "Native: captions in the language's own script (e.g. Devanagari for Hindi).",
                    "Roman: the same words spelled in English letters (\"kya baat hai\"). Pick this for Hinglish style captions.",
                    "English: a full translation into English.",
                ),
                p("Picking the wrong one here is the most common reason captions look \"wrong\". If that happened, start a new project with the right choice. The transcription is redone from scratch."),
                note("English translation times captions per sentence rather than per word, so word timing is approximate there."),
            ),
        ),
        HelpTopic(
            "editor-tour", "A quick tour of the editor", HelpCategory.START,
            listOf("tour", "walkthrough", "layout", "panels", "where is", "intro", "onboarding", "inspector", "right panel"),
            listOf(
                split(
                    listOf(
                        p("On the left, a strip of tools (Media, Audio, Titles, Elements, Captions, Effects and more) and the panel of the one picked. In the middle, the preview, where you edit what you see: click a caption to select it, then click a word in it to select just that word, and move, scale or turn either one right there. A graphic, or the video itself, works the same way."),
                        p("On the right, the caption panel. The chips at its top (This word, This caption, All captions) say what your changes apply to, and the line under them says it in words. Then its tabs: Templates, Text, Animation and Project. Select a clip or a graphic instead and the panel becomes that item's Inspector. At the bottom, the timeline: retime, select several, zoom, keyframes."),
                    ),
                    listOf(
                        p("The preview sits on top, the timeline under it, and a row of tools along the bottom (swipe it for more): Captions, Style, Elements, Audio, Position, Move video, Layers and the rest."),
                        p("Tap a caption on the video to select it, then tap a word in it to select just that word: the bottom row turns into that caption's or that word's own tools. Style opens the caption panel, where the chips at the top (This word, This caption, All captions) say what your changes apply to, then its tabs: Templates, Text and Animation."),
                    ),
                ),
                p("You can replay the guided tour any time from the button at the bottom of this panel."),
            ),
        ),
        HelpTopic(
            "projects-saved", "Where are my projects saved?", HelpCategory.START,
            listOf("save", "storage", "cloud", "recent projects", "lost project", "browser data", "local", "reopen", "persistence"),
            listOf(
                p("Projects are saved on this device, in your browser's storage: captions, styling and timing are restored when you reopen a project from the dashboard, without transcribing again."),
                p("The Save button in the top bar stores the latest state; most edits also save automatically."),
                note("Clearing your browser's site data deletes saved projects, and projects don't follow you to another device or browser. Export anything you care about."),
            ),
        ),

        // ───── Editing ─────
        HelpTopic(
            "fix-word", "A word is wrong. How do I fix it?", HelpCategory.EDIT,
            listOf("spelling", "typo", "misheard", "edit word", "correct", "rename", "change text", "type on video"),
            listOf(
                split(
                    listOf(
                        steps(
                            "On the video: click the caption, then double click the word. Type the fix and press Enter (Esc leaves it as it was).",
                            "Or in the Captions panel on the left: double click the word, type, Enter.",
                            "Or select the word (click the caption on the video, then the word) and change it in the Text box at the top of the right panel.",
                        ),
                    ),
                    listOf(
                        steps(
                            "Tap the caption on the video, then tap the word in it.",
                            "Tap Edit text in the bar at the bottom, type the fix and tap Save.",
                        ),
                        p("Edit text on a selected caption rewrites its whole line; the words keep their place in time. The Captions list (Captions in the bottom row) edits words too."),
                    ),
                ),
                p("Rentaro remembers your fixes: correct \"Rentaro\" once and the next video that mishears it gets fixed automatically. Manage what it has learned under Settings, in Corrections (Settings is in the sidebar on a computer and in the top menu on a phone)."),
            ),
        ),
        HelpTopic(
            "move-video", "Move, scale or turn the video on the preview", HelpCategory.EDIT,
            listOf("zoom in", "crop", "reposition video", "scale video", "rotate", "transform", "punch in", "frame", "fill", "pan", "clip position"),
            listOf(
                steps(
                    "Press the picture in the preview: the clip under the playhead is selected and its box appears.",
                    "Drag inside the box to move it (it snaps to the centre), drag a corner to scale it (it snaps at 100%), drag the round knob above it to turn it (it snaps at 0, 90 and 180 degrees).",
                    "The Inspector on the right has the same values to type, plus Fill to cover the frame. One undo takes back a whole drag.",
                ),
                note("A caption or a graphic over the picture takes the press first: click an empty part of the picture, or select the clip on the timeline."),
                p("On a phone, tap Move video in the row of tools at the bottom: the same box, with handles for a finger. Reset puts it back to fitted and centred, Cancel leaves it as it was, Done keeps it."),
            ),
        ),
        HelpTopic(
            "keyframes", "Animate a clip, a graphic or a caption with keyframes", HelpCategory.EDIT,
            listOf("keyframe", "keyframes", "animate", "animation", "motion", "move over time", "zoom over time", "ken burns", "diamond", "ease", "curve", "motion path", "caption keyframes", "keys lane"),
            listOf(
                steps(
                    "Select the clip or the graphic, and put the playhead where the move should start.",
                    "Press the diamond in the timeline toolbar (or the diamond beside a value in the Inspector): its position, size and turn are keyed there.",
                    "Move the playhead to where the move ends and change it, on the preview or in the Inspector. A second keyframe is made for you.",
                    "Play it. Between two keyframes it moves on its own; the curve button beside a keyframe in the Inspector picks how it eases into the next.",
                ),
                p("The diamonds show on the item's block in the timeline: click one to jump to it, or step between them with the arrows beside the toolbar diamond. With two position keyframes or more, the preview draws the path it travels, with a dot per keyframe you can click."),
                p("Captions and words key the same way. Select a caption, put the playhead on it and press the diamond beside Size in the Text tab, or beside Position, Width, Rotate, Width scale, Height scale or Opacity under More, Transform. A word keys its Offset, Rotate, Scale and Opacity. With All captions lit, the keys belong to the whole video."),
                p("A caption's keys show as diamonds on its block on the timeline, and in a lane of their own under the captions (Caption keys, This caption or This word). Drag a diamond to move it; right click it for Linear, Ease in, Ease out, Easing or Show all presets. A section of the Text tab with keys in it has an amber dot by its name."),
                note("Press the toolbar diamond on a keyframe to take it off."),
                p("On a phone, open Move video in the row of tools at the bottom: under the picture, a time slider and the same diamond key the video the same way, and the path shows as you go. Position mode has the same Keys row for a caption or a word, and the diamonds in the Style sheet key a caption as they do on a computer."),
            ),
        ),
        HelpTopic(
            "graphics", "Add graphics, or let Rentaro place them for you", HelpCategory.EDIT,
            listOf("graphics", "motion graphics", "elements", "stickers", "counter", "stat", "lower third", "title card", "auto graphics", "add graphics for my video", "fill from the video", "overlay"),
            listOf(
                split(
                    listOf(
                        steps(
                            "Open Elements (or Text) in the strip on the left. Click a graphic to put it on the video at the playhead, or drag it onto the timeline.",
                            "With Fill new graphics from the video on, its words are written from what you say there: a counter counts to the figure you said, a list takes your points.",
                            "With Match my caption colours on, it takes your captions' colours, and the library shows every graphic in them.",
                        ),
                        p("Add graphics for my video, at the top of the tab, finds the strong moments in your talk (a number, a list, a question, the ask) and places a fitting graphic at each, filled, coloured and set below your face and above your captions. One undo removes them all."),
                    ),
                    listOf(
                        p("Open Captions, then Elements (or Text) in its strip. Tap a graphic to put it on the video at the playhead. Add graphics for my video, at the top, places graphics on the strong moments of your talk."),
                    ),
                ),
                p("Every graphic is yours after that: move, scale and turn it on the preview, change its words and colours in the Inspector, key it, or delete it."),
            ),
        ),
        HelpTopic(
            "text-looks", "Style a text in one tap, and use it on every text", HelpCategory.EDIT,
            listOf("text style", "quick style", "preset", "pill", "outline", "neon", "gradient text", "same style", "apply to all texts", "shadow", "glow", "titles", "title"),
            listOf(
                p("Titles, in the strip on the left, adds text over the video (a hook, a title, a label). Your captions are styled in the right panel instead."),
                p("Select a text and open Edit in the Inspector. Quick styles sets its colours, outline, shadow, glow and background in one tap: Clean, Yellow pill, Black box, Outline, Neon, Sunset. Every setting stays yours to change after."),
                p("Use this look on every text lays the same look on all your other texts. Their words, places and motion stay as they are, and one undo takes it back."),
                note("Fill: Gradient runs the letters between two colours, in any direction. For captions the same ideas are Copy style, Paste style and Apply to all captions."),
            ),
        ),
        HelpTopic(
            "crop", "Crop a clip or a picture in picture", HelpCategory.EDIT,
            listOf("crop", "trim edges", "cut off", "remove logo", "cut the sides", "picture in picture"),
            listOf(
                p("Select the clip on the timeline, then in the Inspector open Video, Basic, Crop: Left, Right, Top and Bottom cut that much of the picture away. It is the picture that is cut, not the black bars beside it."),
                p("A picture in picture has Crop under Picture: the box stays where it is, so move or resize it after. Its crop can be keyed like any number."),
            ),
        ),
        HelpTopic(
            "ducking", "Music that steps back while you talk", HelpCategory.EDIT,
            listOf("ducking", "duck", "music too loud", "background music", "lower music", "voice over music", "auto volume"),
            listOf(
                p("Select the sound on the audio track and switch on Lower under speech. While you talk the music drops to the Down to level (25% to start), and it comes back up in your pauses. Cut a pause and it follows the edit."),
                note("Your video\u2019s own sound has no such switch: it is the speech."),
            ),
        ),
        HelpTopic(
            "inaccurate", "Captions are inaccurate: what do I do?", HelpCategory.EDIT,
            listOf("wrong", "inaccurate", "gibberish", "accuracy", "bad transcription", "mistakes", "errors", "not matching", "misheard", "fix captions"),
            listOf(
                p("Work through these in order:"),
                steps(
                    "A few wrong words: just edit them (double click on desktop, Captions tab on mobile). Rentaro learns the fixes for next time.",
                    "Whole captions look like the wrong language or script: the language or writing system picked at upload was wrong. Start a new project and pick again.",
                    "Words highlighted in amber: their timing couldn't be verified against the audio. Select them and hit Realign in the timeline (on a phone: select the caption, then Timing, then Realign).",
                    "Everything is off: transcribe again by uploading again. This discards your edits, so it's the last resort.",
                ),
                note("Noisy audio, heavy music and several people talking over each other all reduce accuracy. Cleaner audio in, better captions out."),
            ),
        ),
        HelpTopic(
            "multi-select", "Select several captions at once", HelpCategory.EDIT,
            listOf("multi select", "multiple", "several", "bulk", "select all", "long press", "group", "many captions", "batch", "several words"),
            listOf(
                split(
                    listOf(
                        steps(
                            "On the timeline, click an empty spot and drag a box across the caption blocks you want, or Ctrl click (Cmd click on Mac) blocks one by one. In the Captions panel, Ctrl click rows.",
                            "On the video, Ctrl click another word of a selected caption to add it, or Shift click to take every word up to it.",
                            "The right panel then says how many (\"3 captions selected\", \"2 words selected\") and every change goes to all of them. Press Delete to remove them, right click a block for a style, Copy style or Paste style, or hit Realign.",
                        ),
                        kbd("Esc", "clears the selection"),
                    ),
                    listOf(
                        steps(
                            "Press and hold a caption block on the timeline. You'll feel a small buzz and selection mode turns on.",
                            "Tap other blocks to add or remove them.",
                            "Use Style or Animate to restyle all selected captions together, Paste style to give them a copied look, Timing to realign them, or Delete to remove them.",
                        ),
                    ),
                ),
            ),
        ),
        HelpTopic(
            "split-merge", "Split or merge caption lines", HelpCategory.EDIT,
            listOf("split", "merge", "join", "combine", "break line", "too long", "two lines", "scissors"),
            listOf(
                steps(
                    "Split: edit the caption, place your cursor where it should break, and hit the scissors. Or use the split tool next to the play button to cut at the playhead.",
                    "Merge: use Merge up or Merge down on a selected caption (or the small chevrons on each row) to join neighbouring lines.",
                    "Move one word: select it and use the left and right arrows in the timeline toolbar to push it to the previous or next line (on a phone: tap the word, on the video or on the Words track, then Line up or Line down in the bar at the bottom).",
                ),
            ),
        ),
        HelpTopic(
            "add-delete", "Add or delete captions", HelpCategory.EDIT,
            listOf("add caption", "add word", "insert", "delete", "remove", "missing word", "extra"),
            listOf(
                steps(
                    "Add a line: \"Add caption\" at the end of the captions list, + Line in the timeline toolbar, or the + at the end of the phone timeline.",
                    "Add a single word: switch the timeline to WORD and use + Word at the playhead (the + next to the play button on a phone).",
                    "Delete: select caption block(s) on the timeline and press Delete (Delete in the selection bar on a phone), or use the trash icon on the caption row.",
                ),
                kbd("Ctrl+Z", "undoes a delete"),
            ),
        ),
        HelpTopic(
            "emphasis", "Make a word stand out: Emphasize vs Spotlight", HelpCategory.EDIT,
            listOf("emphasize", "emphasise", "spotlight", "highlight", "stand out", "pop", "big word", "accent word", "aura", "emphasised words", "marks"),
            listOf(
                steps(
                    "Emphasise: the word takes the look of emphasised words, which the Text tab sets under More, Emphasised words: colour, size, font, weight and case. Works on every template.",
                    "Spotlight: the word takes over the whole frame. Only on the Rentaro hero templates.",
                ),
                split(
                    listOf(
                        p("To mark a word, click the caption on the video, then the word. The right panel shows that word, and its Marks row has Emphasise (plus Spotlight on hero templates, Highlight on Aura, a colour inverting effect, and Glitch on Illusion). Use for emphasised words, under it, makes every emphasised word look like this one."),
                        p("In the Captions panel: click a word, click it again, then Emphasize. The timeline's Words track selects a word too."),
                    ),
                    listOf(
                        p("On a phone: tap the caption, tap the word, then Emph or Spot in the bar at the bottom, or Style for everything about the word, Marks included. On the Aura template its Marks also have Highlight, a colour inverting effect."),
                    ),
                ),
            ),
        ),
        HelpTopic(
            "word-color", "Colour a single word", HelpCategory.EDIT,
            listOf("word color", "one word", "recolor", "individual", "colour word"),
            listOf(
                split(
                    listOf(
                        p("Click the caption on the video, then click the word: the right panel shows that word, with Colour near the top. Pick any colour. It colours just that word, on every template, and the reset beside it (Same as the caption) gives the caption's colour back. Ctrl click adds another word of the same caption and Shift click a run of them, so one pick colours several."),
                        p("In the Captions panel: click a word to select it, click it again and pick a colour in its menu."),
                    ),
                    listOf(
                        p("On a phone: tap the caption, tap the word, then Colour in the bar at the bottom. None gives it back to the template."),
                    ),
                ),
            ),
        ),
        HelpTopic(
            "word-style", "Style one word on its own: font, size, place and effects", HelpCategory.EDIT,
            listOf("word style", "one word", "per word", "single word", "word font", "word size", "move word", "rotate word", "turn word", "offset", "hide word", "word stroke", "word shadow", "word animation", "word sound", "word entrance"),
            listOf(
                steps(
                    "Click the caption on the video, then click the word. Its box shows: drag it to move the word, a corner to scale it, the round knob to turn it. Double click it to type it.",
                    "The right panel shows the word. First, the basics: Text, Colour, Size (its neighbours make room), Offset, Rotate, Hide this word, its Marks and a Sound on it.",
                    "Under More: its own Font, Transform (Scale, Width scale, Height scale, Mirror), Stroke, Shadow, Background, Glow and Opacity. The reset arrow by each section gives the caption's look back.",
                    "The Animation tab gives the word its own Entrance, Exit, Delay and Length.",
                ),
                p("Ctrl click more words of the same caption to style them together. The arrow keys nudge a selected word by a pixel, ten with Shift, and Esc steps back out to its caption. Offset, Rotate, Scale and Opacity take keyframes from the diamond beside them."),
                p("On a phone: tap the caption, then the word. The bar at the bottom has Edit text, Colour, Size, Move, Emph, Spot, Style, Line up, Line down, Timing, Hide and Delete; Style opens everything above. Pinch on the video to scale the word and turn two fingers to rotate it."),
            ),
        ),

        // ───── Timing ─────
        HelpTopic(
            "timing-off", "Captions appear too early or too late", HelpCategory.TIMING,
            listOf("sync", "offset", "late", "early", "timing", "delay", "drift", "out of sync", "lag", "ahead", "behind"),
            listOf(
                p("Pick the fix that matches the problem:"),
                steps(
                    "Everything is shifted by the same amount: use the clock button in the timeline toolbar and slide all captions earlier or later at once.",
                    "One caption is off: drag its block on the timeline, or drag just its left or right edge to retime where it starts or ends. On a phone, select it first: then drag the block, drag its white grips, or use Timing for 50 ms steps.",
                    "One word is off: switch the timeline to WORD and drag that word (on a phone, tap it first, then drag its grips).",
                    "Words marked amber: Rentaro couldn't verify them against the audio. Select them and press Realign to resync automatically.",
                ),
                note("Rentaro learns your habitual shift: if you keep nudging captions the same way, new transcripts arrive already shifted. See Corrections in Settings to view or reset this."),
            ),
        ),
        HelpTopic(
            "word-vs-line", "Two timeline modes: whole lines or each word", HelpCategory.TIMING,
            listOf("word track", "line track", "track mode", "timeline mode", "switch track", "individual words", "word vs line", "WORD", "LINE"),
            listOf(
                steps(
                    "Lines (default): each block is a whole caption. Drag to move it, drag its edges to retime it, drag across several to select them together, Delete removes them.",
                    "Words: each block is a single word. Drag to fix one word's timing, or select a word to emphasize, spotlight or move it between lines.",
                ),
                p("Switch with Captions: Words | Lines in the timeline toolbar (next to the play button on a phone). On a phone the track also follows what you pick: a word turns it to Words, a caption to Lines."),
            ),
        ),
        HelpTopic(
            "amber-words", "What do the amber marks on some captions mean?", HelpCategory.TIMING,
            listOf("amber", "yellow", "badge", "low confidence", "warning", "triangle", "unverified", "re-align", "realign"),
            listOf(
                p("Amber means Rentaro couldn't verify that word's timing against the audio. The text is fine, but it might appear slightly early or late."),
                steps(
                    "Select the amber caption (or drag to select several) on the timeline.",
                    "Press the Realign wand in the toolbar (on a phone: Timing, then Realign). Rentaro resyncs their timing to the audio.",
                    "Still off? Drag the block or its edges to place it by hand.",
                ),
            ),
        ),
        HelpTopic(
            "learned", "What Rentaro learns from your edits", HelpCategory.TIMING,
            listOf("learned corrections", "memory", "auto correct", "remembered", "spellings", "bias", "forget", "privacy"),
            listOf(
                steps(
                    "Spelling fixes: correct a word once and the same mistake is fixed automatically on future transcripts (kept per language & script).",
                    "Timing bias: if you consistently shift captions earlier/later, new transcripts arrive already shifted by that amount.",
                ),
                p("Both live on this device only. Review, delete or reset them in Settings, under \"What Rentaro has learned\" (Settings is in the sidebar on a computer, in the top menu on a phone)."),
            ),
        ),

        // ───── Style ─────
        HelpTopic(
            "templates", "Templates and presets", HelpCategory.STYLE,
            listOf("template", "style", "preset", "look", "hormozi", "mrbeast", "caption style", "change style", "per line"),
            listOf(
                p("Templates tab (right panel on desktop, Style tab on mobile) holds 29+ caption styles ready to use. Search or filter by tag, click one to apply it everywhere."),
                steps(
                    "Tweak it: fonts, colours, size and effects under the Text tab.",
                    "Save your look: Save Preset keeps the template + all tweaks for reuse on any project.",
                    "Style one caption differently: select it (click it on the video, or its block on the timeline) and pick a template: with This caption lit, the Templates tab styles just that caption. A right click on its block on the timeline offers the templates too (on a phone tap the block, then Style).",
                ),
            ),
        ),
        HelpTopic(
            "layouts", "Layouts: Splash, Center and Spotlight", HelpCategory.STYLE,
            listOf("layout", "splash", "center", "spotlight mode", "hero", "big word layout"),
            listOf(
                steps(
                    "Splash: a big featured word with smaller context rows above and below.",
                    "Center: the context words sit centered with the big word.",
                    "Spotlight: emphasized words take the whole frame on their own.",
                ),
                p("The Layout switch appears on Rentaro hero templates (in the Templates tab, under the active template)."),
            ),
        ),
        HelpTopic(
            "fonts", "Fonts: included, Google Fonts and your own", HelpCategory.STYLE,
            listOf("font", "typeface", "google fonts", "upload font", "custom font", "ttf", "otf", "devanagari font", "hindi font"),
            listOf(
                steps(
                    "In the Text tab, the Font button opens the font picker; Weight beside it picks how bold.",
                    "The included fonts and a curated Google Fonts list are free to use. Search and click to apply.",
                    "Upload your own .ttf / .otf / .woff (max 5 MB, paid plans). It syncs to your account and renders in exports too.",
                ),
                note("The selected font overrides the template's default everywhere, including the exported video."),
            ),
        ),
        HelpTopic(
            "colors", "Text colour: solid vs gradient", HelpCategory.STYLE,
            listOf("color", "colour", "gradient", "rainbow", "hex", "stops", "angle", "highlight colour"),
            listOf(
                steps(
                    "Solid: the Colour row of the Text tab. The first swatch colours the words, the second the highlight (the spoken word and the template's accent). Pick with the swatch or type a hex.",
                    "Gradient: Text tab, More, Gradient. Add or drag colour stops on the bar, set the angle, and pick Across the caption or Each letter.",
                ),
                note("Gradient text exports through the HD renderer, which takes a little longer."),
            ),
        ),
        HelpTopic(
            "effects", "Effects: shadow, stroke, background and spacing", HelpCategory.STYLE,
            listOf("shadow", "stroke", "outline", "background", "box", "border radius", "padding", "letter spacing", "line spacing", "uppercase", "glow", "rotate", "opacity", "blend", "curve", "more"),
            listOf(
                p("All in the Text tab, under More, one section each: Stroke (an outline: its colour, width and placement), Background (a box behind the words: its corners, size, shadow and outline), Shadow (presets, layers and a 3D long shadow), Glow, Spacing (letter, word and line spacing), Layout (alignment, casing, strike through) and Transform (place, width, rotate, scale, mirror, curve, opacity and blend with the video)."),
                p("They change what the chips at the top say: the selected caption, or every caption with nothing selected."),
                note("Each section has a reset arrow by its name that goes back to the template's own look, and Apply to all captions to give every caption the same. Remove Style in Templates clears the template's colours and emphasis at once."),
            ),
        ),
        HelpTopic(
            "caption-motion", "Caption motion: how captions come in, go out, and light up", HelpCategory.STYLE,
            listOf("animation", "caption animation", "exit", "goes out", "comes in", "highlight", "spoken word", "karaoke", "dim", "grow", "customize", "entrance", "speed"),
            listOf(
                p("Open the Animation tab in the right panel. In: The caption comes in and Words come in as they are said pick how each caption and each word arrives, and Speed sets how quick. Out: The caption goes out picks how it leaves."),
                p("Spoken word: Highlight the word being said gives it a colour, a box, an underline, a glow, or makes it grow (Grows to sets how much). Words not said yet can Show, Dim or Hide until they are said (Dimmed to sets how faint)."),
                p("The quickest entrances are also on the Comes in row of the Text tab; More animation there opens this tab. With a caption selected, motion changes just that caption, and each section has Apply to all captions. A selected word has its own Entrance, Exit, Delay and Length in its Animation tab."),
                p("On a phone, tap a caption on the video, then Animate in the bar at the bottom: the Style sheet opens on this tab."),
            ),
        ),
        HelpTopic(
            "move-resize", "Move and resize the caption box", HelpCategory.STYLE,
            listOf("position", "move captions", "resize", "bigger", "smaller", "drag box", "placement", "bottom", "top", "middle", "only this caption"),
            listOf(
                split(
                    listOf(
                        steps(
                            "Click the caption on the video: it is selected, with a box and handles. A press on a caption that is not selected selects it first, so a drag always moves the one you pressed.",
                            "Drag the box to move it; drag a corner to resize it (the text scales with it).",
                            "When you let go, choose what it applies to: Only this caption, or All captions, which replaces every caption's own position. The choice lit in the right panel's chips comes first.",
                            "For a quick place, the Position row of the Text tab has Top, Middle and Bottom. For exact numbers, Text tab, More, Transform has X, Y and Width (Y 85% is the usual lower third).",
                        ),
                    ),
                    listOf(
                        steps(
                            "Tap Position in the row of tools at the bottom, or Move on a selected caption. With nothing selected, the caption under the playhead is the one that moves.",
                            "Drag the box or use the arrows, then Done (Cancel leaves it as it was). The chips at the top pick This caption or All captions, and the line under them says what it changes.",
                            "The Keys row under the picture keys its place at the playhead: press the diamond, move the playhead, move the caption, and it travels between the two.",
                        ),
                        p("A selected caption also drags straight on the video while it is paused; Move on a selected word moves just that word."),
                    ),
                ),
            ),
        ),
        HelpTopic(
            "lines", "One caption line or two?", HelpCategory.STYLE,
            listOf("lines", "two lines", "single", "double", "stacked", "rows", "words per caption", "one word at a time"),
            listOf(
                p("Text tab, More, Layout: Lines switches between One line and Two lines. With nothing selected it regroups every caption (about four words a caption on one line, about eight on two); with a caption selected it only changes how that caption's words wrap."),
                p("Words per caption, in the same section, regroups the captions to your count: Auto gives the template's own grouping, 1 shows one word at a time, up to 8. With captions selected only those are regrouped."),
                note("Song templates lay out their own lines, so Lines is not offered there. On the Rentaro hero templates, Emphasis (Splash or Center) in the same section sets how the big word sits."),
            ),
        ),
        HelpTopic(
            "scope", "What does a change apply to? This word, this caption or all captions", HelpCategory.STYLE,
            listOf("scope", "applies to", "this caption", "all captions", "this word", "only one caption", "every caption", "whole video", "selected", "per caption", "chips"),
            listOf(
                p("The chips at the top of the right panel say what your changes apply to, and the line under them says it in words:"),
                steps(
                    "Nothing selected: every caption (\"Applies to: every caption\"). Click a caption on the video to style just that one.",
                    "A caption selected: This caption is lit and every control changes only it. Pick All captions to change every caption instead, while it stays selected.",
                    "A word selected: This word is lit and the panel shows the word's own controls. Pick This caption to style its caption, or All captions.",
                ),
                p("Your pick stays while you move from caption to caption, and goes back to the most specific choice when you select a different kind of thing (a word after a caption). A drag on the video asks the same question when you let go, with the lit choice first."),
                p("On a phone the same chips and line sit at the top of the Style sheet, and in Position mode, where the caption under the playhead is picked for you."),
                note("All captions changes the whole video's look. A caption styled on its own keeps what it was given, except its place and size, which All captions replaces. Apply to all captions, under each section, makes every caption match that section."),
            ),
        ),
        HelpTopic(
            "copy-style", "Copy a style and paste it on another caption or word", HelpCategory.STYLE,
            listOf("copy style", "paste style", "same style", "match style", "same look", "apply to all", "apply to all captions", "use for emphasised words", "ctrl alt c", "ctrl alt v"),
            listOf(
                steps(
                    "Select what has the look: a word, a caption, or nothing for the whole video's look.",
                    "Press Copy style, under the chips at the top of the right panel (Ctrl+Alt+C).",
                    "Select the words or captions that should look the same and press Paste style (Ctrl+Alt+V). One undo takes the whole paste back.",
                ),
                p("A caption's copy takes its template, font, colours, size, effects, spacing and motion; a word's takes its font, colours, size and effects. Never the words, their timing or where they sit."),
                p("Copy style and Paste style are also in the right click menu of a caption's block on the timeline, on a caption card in the Captions panel, and in a word's menu there (click the word, then click it again)."),
                p("On a phone: tap a caption on the video, then Copy style in the bar at the bottom; tap another caption (or select several on the timeline) and Paste style."),
                p("Apply to all captions, under each section of the Text and Animation tabs, gives every caption that section's settings in one go (\"Applied to 12 captions\"). Use for emphasised words, on a selected word, makes every emphasised word take that word's colour, size, font and case."),
            ),
        ),

        // ───── Export ─────
        HelpTopic(
            "export", "Export your video", HelpCategory.EXPORT,
            listOf("export", "download", "render", "save video", "mp4", "resolution", "720p", "1080p", "4k", "slow", "hd render", "aspect ratio", "frame rate", "fps", "30fps", "60fps", "file size", "smaller file", "compress", "file name"),
            listOf(
                steps(
                    "Pick a resolution in the top bar: 720p (fastest), 1080p, or 4K when your source is also 4K (noticeably slower). Every plan can export 4K, and paid plans export as often as you like.",
                    "The preview's aspect ratio is what exports. Switch it above the preview (9:16 for Reels/Shorts).",
                    "Next to Quality, the settings button holds Frame rate (Original, or 30, 25, 24: fewer frames export faster) and File size (Smaller file is about half the size, a little softer). On a phone they are in the \u22EE menu. Your picks are kept for your next videos.",
                    "Hit Export. The button shows progress; the file downloads automatically when done, named after your project.",
                ),
                p("Most styles render on the fast path. Some features (gradient text, custom line spacing…) need the HD renderer. You'll see a small \"HD render\" note in the top bar (in the \u22EE menu on a phone), and the export takes a bit longer. The result is identical to the preview."),
            ),
        ),
        HelpTopic(
            "srt", "Download subtitles (.srt)", HelpCategory.EXPORT,
            listOf("srt", "subtitles", "subtitle file", "captions file", "premiere srt", "youtube subtitles"),
            listOf(
                p("The SRT button in the top bar (Download SRT in the \u22EE menu on a phone) downloads your captions as a standard .srt subtitle file. Ready for YouTube, Premiere, or any player. It uses your edited text and timing."),
                note("SRT download is on every plan, the free one included, and a subtitle file never carries a watermark."),
            ),
        ),
        HelpTopic(
            "watermark", "The watermark, plans and the minutes meter", HelpCategory.EXPORT,
            listOf("watermark", "remove watermark", "price", "plan", "upgrade", "free", "credits", "minutes", "meter", "quota", "limit", "₹20", "per video", "export minutes", "caption minutes", "unlimited exports", "fair use", "re-export"),
            listOf(
                steps(
                    "Free plan exports carry a small Rentaro watermark. \"Remove watermark\" in the top bar makes the video you are on clean for good: ₹20 a video, as many as you like (no refunds). ₹99 buys a week of clean exports, or a plan gives clean exports every time.",
                    "A green chip means you have clean exports ready (the \u22EE menu lists them on a phone); they're used automatically on export.",
                    "The min counter in the top bar is your caption allowance for the month: it ticks down as Rentaro transcribes. Exports are unlimited on every paid plan, so export again whenever a client asks for a change (fair use: up to 4 exports of every caption minute a month). Free has 10 watermarked export minutes. Editing, restyling and retiming use nothing. Caption minutes refill 30 days after they start, and moving up a plan starts its minutes at once.",
                ),
            ),
        ),

        // ───── Power user ─────
        HelpTopic(
            "shortcuts", "Keyboard shortcuts", HelpCategory.POWER,
            listOf("shortcut", "keyboard", "hotkey", "keys", "undo", "redo", "zoom", "escape", "split", "trim", "copy", "paste", "group", "export", "import", "select all", "marker", "snapping"),
            listOf(
                note("Playback"),
                kbd("Space", "Play or pause"),
                kbd("Left / Right arrow", "One frame back or on (with a caption or a word selected: nudge it a pixel)"),
                kbd("Shift+Left / Right arrow", "One second back or on (with a caption or a word selected: nudge it ten pixels)"),
                kbd("Up / Down arrow", "The cut before or after the playhead"),
                kbd("Home / End", "The start or the end"),
                note("Editing"),
                kbd("Ctrl+B", "Split the clip at the playhead"),
                kbd("Q / W", "Trim the clip: everything left or right of the playhead goes"),
                kbd("Del", "Delete what is selected"),
                kbd("Ctrl+D", "Duplicate what is selected"),
                kbd("Ctrl+C / Ctrl+X / Ctrl+V", "Copy, cut, paste at the playhead"),
                kbd("Ctrl+Alt+C / Ctrl+Alt+V", "Copy the style of what is selected, paste it on what is selected"),
                kbd("Ctrl+Z / Ctrl+Shift+Z", "Undo / redo"),
                kbd("Ctrl+A", "Select every caption (with a graphic selected: every graphic)"),
                kbd("Ctrl+G / Alt+G", "Group the selected graphics"),
                kbd("Ctrl+Shift+G / Alt+Shift+G", "Ungroup"),
                kbd("Right click", "Everything that can be done to a block on the timeline"),
                kbd("Double click", "A word of a selected caption on the preview: type it right there (Enter keeps it, Esc leaves it)"),
                note("Timeline"),
                kbd("Ctrl+= / Ctrl+-", "Zoom in / out"),
                kbd("Shift+Z", "Fit the whole edit in view"),
                kbd("N", "Auto snapping on or off"),
                kbd("M", "Add a marker at the playhead (or remove the one there)"),
                kbd("Scroll / Shift+Scroll / Ctrl+Scroll", "Move along / through the rows / zoom"),
                note("Project"),
                kbd("Ctrl+I", "Import media"),
                kbd("Ctrl+E", "Export"),
                kbd("Esc", "Step out: a word to its caption, a caption to nothing, then close what is open"),
                kbd("Enter / Esc", "Confirm / cancel while editing text"),
                kbd("?", "This list"),
                note("On Mac, use Cmd instead of Ctrl."),
            ),
        ),
        HelpTopic(
            "mobile-gestures", "Touch gestures on a phone", HelpCategory.POWER,
            listOf("mobile", "touch", "gesture", "pinch", "long press", "press and hold", "phone", "tablet", "zoom timeline", "tap word", "select word", "two fingers", "rotate", "bottom bar", "tools", "position", "move caption", "keys", "diamond", "copy style", "paste style", "hide word", "word size", "applies to"),
            listOf(
                p("On the video:"),
                steps(
                    "Tap a caption to select it, then tap a word in it to select just that word. The bar at the bottom turns into its tools; swipe it for the ones past the edge.",
                    "A caption's tools: Edit text, Style, Move, Animate, Copy style, Paste style, Behind, Timing and Delete. A word's: Edit text, Colour, Size, Move, Emph, Spot, Style, Line up, Line down, Timing, Hide and Delete.",
                    "With a word selected, pinch on the video to scale it and turn two fingers to rotate it. With a caption selected, a pinch resizes the caption.",
                    "Press and hold the selected caption or word (or its block on the timeline) to bring its tools back, for example while a panel is open over them.",
                    "Style opens the caption panel on its Text tab, Animate on its Animation tab. The chips at its top (This word, This caption, All captions) say what your changes apply to, and the line under them says it in words.",
                    "Copy style takes the selected caption's look; select another caption and Paste style gives it the same. One undo takes it back.",
                    "The box and its handles show while the video is paused; playing, the picture is left clear.",
                ),
                p("Moving captions:"),
                steps(
                    "Tap Position in the row of tools (or Move on a selected caption or word). With nothing selected, the caption under the playhead is the one that moves.",
                    "Drag the box or use the arrows, then Done. The chips at the top pick This caption or All captions (This word for a word); Cancel leaves it as it was.",
                    "The Keys row under the picture keys the place at the playhead: press the diamond, move the playhead, move the caption, and it travels between the two. The arrows beside the diamond jump between keys, and Graph sets the curve between two.",
                ),
                p("The timeline:"),
                steps(
                    "Tap a caption block to select it. Drag its white grips to change when it starts and ends, or drag the block to move it.",
                    "Press and hold a block that is not selected to start selecting several (a small buzz confirms it), then tap others to add them.",
                    "Lines and Words, next to the play button, show whole captions or single words; the track also turns to Words when you pick a word and to Lines when you pick a caption.",
                    "Pinch the timeline with two fingers to zoom it. Scroll it to scrub; the playhead stays in the middle. Drag the scrub bar to move through the whole video.",
                    "Drag the thin bar between the video and the timeline to give either more room; double tap it to go back to automatic. The caption list sits under the timeline whenever there is room for it.",
                ),
            ),
        ),
        HelpTopic(
            "plugin-install", "Install the Premiere/AE panel and sign in", HelpCategory.PLUGIN,
            listOf("plugin", "premiere", "after effects", "panel", "install", "extension", "sign in", "device code", "adobe"),
            listOf(
                steps(
                    "Download the installer from the \"Editor plugin\" link in the sidebar (the top menu on a phone, or editor.example/plugin/download) and run it.",
                    "In Premiere Pro / After Effects (2022 or newer): open the Window menu, then Extensions, then Rentaro.",
                    "Click Sign in: a code appears and your browser opens; approve it there and the panel logs in by itself.",
                ),
            ),
        ),
        HelpTopic(
            "plugin-workflow", "Caption a timeline in Premiere or After Effects", HelpCategory.PLUGIN,
            listOf("plugin workflow", "generate", "burn in", "insert template", "srt import", "sequence", "comp", "editable captions"),
            listOf(
                steps(
                    "Open your sequence/comp and hit Generate. The panel transcribes the timeline audio.",
                    "Pick a template, colours, position and size; fix any words right in the panel (tap a word to emphasize it, double tap to edit).",
                    "Send it to the timeline: in After Effects, Insert adds native, fully editable text layers; in Premiere, Burn in renders a captioned video into your project. \"Add SRT captions\" (every plan) adds native, editable captions instead: no render, no upload, the quickest route for long videos.",
                ),
                note("Re-running Generate transcribes again and discards your word edits. The panel asks twice before doing that. The \u00B150 ms buttons shift all captions if the whole track runs early or late."),
            ),
        ),
    )

    /**
     * Search topics by keyword: +3 per term in the title, +2 in the keywords,
     * +1 in the body text. Terms shorter than two characters are ignored;
     * topics that match nothing are dropped, the rest come best first.
     */
    fun search(query: String): List<HelpTopic> {
        // Splitting on runs of JS whitespace also catches non-breaking and other Unicode spaces.
        // Leading or trailing whitespace yields empty strings, and the length filter drops them
        // along with every one-character term. For example, "  Ctrl z ?" lowercases and splits to
        // ["", "ctrl", "z", "?"] and leaves only ["ctrl"]. Length counts UTF-16 chars, so "4k" and
        // "2gb" survive. Kotlin's lowercase() is locale-independent, so the same query scores the
        // same on every device locale. Duplicate terms are kept and score twice.
        val terms = query.lowercase().split(JS_WHITESPACE).filter { it.length > 1 }
        // A blank or all-short query gives no results rather than every topic, because with no
        // terms every score would be zero and all topics would be filtered out anyway; returning
        // early skips scoring them.
        if (terms.isEmpty()) return emptyList()
        // Every topic is scored against every term, so the work grows with topics × terms × text
        // length, and nothing is indexed. The scores are then filtered, sorted and mapped in the
        // chain below. Topics scoring 0 are dropped. sortedByDescending is stable, so ties keep
        // their position in all. The map then strips the scores, leaving topics only.
        return all.map { topic ->
            val title = topic.title.lowercase()
            // The keywords are joined with a single space, which is safe because a term never
            // contains whitespace, so a hit can never straddle two keywords. Multi-word keywords
            // still match on each word: "project" hits "new project" and "recent projects".
            // Matching is by substring, so short terms hit inside longer words: "art" matches
            // "start" and "edit" matches "credits".
            val keywords = topic.keywords.joinToString(" ").lowercase()
            // flatten walks nested Platform blocks and includes both the desktop and the mobile
            // wording. So a term used only in one platform's text still counts, whichever device
            // the user is on. Kbd blocks contribute their combo and label, so a query like "ctrl"
            // finds topics through their shortcut text.
            val body = flatten(topic.blocks).lowercase()
            // Each term adds 3 for a title hit, 2 for a keywords hit and 1 for a body hit. A term
            // therefore contributes 0 to 6, and a query of n terms scores at most 6n. For "srt":
            // the srt topic's title ".srt", keywords "srt" and body ".srt subtitle file" give
            // 3+2+1 = 6. plugin-workflow gets 2 from "srt import" and 1 from "Add SRT captions",
            // for 3.
            var score = 0
            // Terms are scored independently, with no bonus for matching them together or in
            // order. So "font size" ranks topics by the sum of each word's hits, and a topic
            // matching only "size" still appears.
            for (t in terms) {
                // contains() counts presence, not occurrences: a term appearing three times in the
                // title still adds 3 once. Only repeating the term in the query multiplies its
                // weight.
                if (title.contains(t)) score += 3
                // The keywords hit is checked even when the title already matched, so a word in
                // both places earns 5 for that term. This is how curated keywords lift a topic
                // above others that merely mention the word.
                if (keywords.contains(t)) score += 2
                // The body carries the least weight, so a long topic that mentions a word in
                // passing ranks below one naming it in its title or keywords. It still returns,
                // though, because any positive score is kept.
                if (body.contains(t)) score += 1
            }
            // The score stays paired with its topic only until the sort. The caller receives
            // topics alone and cannot see how close two results were.
            topic to score
        }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .map { it.first }
    }
}
