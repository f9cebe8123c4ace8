package com.rentaro.render.graphics

import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.dom.GNode
import com.rentaro.render.graphics.dom.GText
import com.rentaro.render.graphics.layout.Box

/**
 * Ciblage de pièce, côté renderer. On indexe les éléments rendus par des clés,
 * on DÉPLACE une pièce via une translation sur l'élément ciblé, et on
 * SÉLECTIONNE la pièce sous un point (remonter à la pièce la plus basse,
 * pas à un ancêtre trop large).
 */
object Parts {

    /** Un élément rendu et les clés qui le désignent. */
    class Entry(val el: GEl, val keys: List<String>)

    private const val OWN_TEXT_MAX = 48
    private const val PIECE_MAX = 0.35f

    /** Texte DIRECT d'un élément (enfants `GText`), nettoyé et tronqué à [OWN_TEXT_MAX]. */
    private fun ownText(el: GEl): String {
        val t = el.children.filterIsInstance<GText>().joinToString("") { it.text }
        return t.replace(Regex(""), " ").trim().take(OWN_TEXT_MAX)
    }

    /**
     * Index arbre rendu → clés, dans l'ordre du document. Pour chaque élément :
     * 1) son texte propre (suffixé `#n` pour les doublons), s'il en a un ;
     * 2) un gabarit : tag + rang par tag parmi les frères, joints par `/` ;
     * 3) son chemin d'indices parmi les éléments frères.
     */
    fun entries(nodes: List<GNode>): List<Entry> {
        val out = ArrayList<Entry>()
        val textCount = HashMap<String, Int>()
        fun walk(ns: List<GNode>, skey: String, parent: String) {
            val typeCount = HashMap<String, Int>()
            var childIdx = 0
            for (n in ns) {
                if (n !is GEl) continue
                val idx = if (skey.isEmpty()) childIdx.toString() else "$skey.$childIdx"
                childIdx++
                val tag = n.tag
                // compteur par tag parmi les frères
                val tt = typeCount[tag] ?: 0; typeCount[tag] = tt + 1
                val self = (if (parent.isEmpty()) "" else "$parent/") + tag + tt
                val txt = ownText(n)
                val textKey = if (txt.isNotEmpty()) {
                    // compteur par texte pour garder l'unicité entre doublons
                    val count = (textCount[txt] ?: 0); textCount[txt] = count + 1
                    "" + txt + (if (count > 0) "#" + count else "")
                } else null
                val keys = ArrayList<String>(3)
                if (textKey != null) keys.add(textKey)
                keys.add("" + self)           // gabarit
                keys.add("" + idx)            // chemin d'indices
                out.add(Entry(n, keys))
                walk(n.children, idx, self)
            }
        }
        walk(nodes, "", "")
        return out
    }

    /** Convertit une clé compilée en clé gabarit via [sToE]. */
    internal fun placeOf(key: String): String? {
        return if (key.startsWith("")) sToE(key) else null
    }

    /** Chaque segment doit avoir trois parties ; garde la première et la troisième, jointes par `/`. */
    private fun sToE(key: String): String? {
        val segs = key.removePrefix("").split(*charArrayOf()).map { it.split(*charArrayOf()) }
        if (segs.any { it.size != 3 }) return null
        return "" + segs.joinToString("/") { "" + it[0] + it[2] }
    }

    /**
     * Applique les déplacements aux translations des nœuds ciblés
     * (déplacer une pièce = pousser la translation sur SON élément).
     * Accepte toute clé d'une entrée, ou une clé compilée convertie par [sToE].
     * Copie les seuls nœuds atteints.
     *
     * `parts` : map des clés de déplacement → (dx, dy).
     */
    fun apply(nodes: List<GNode>, parts: Map<String, Pair<Float, Float>>?): List<GNode> {
        if (parts.isNullOrEmpty()) return nodes
        // Index par clé : chaque clé d'une entrée → son GEl.
        val keyToEl = HashMap<String, GEl>()
        for (e in entries(nodes)) for (k in e.keys) keyToEl[k] = e.el
        // Résolution clé→délta, avec repli sur la clé convertie par `sToE`.
        val move = HashMap<GEl, Pair<Float, Float>>()
        for ((k, d) in parts) {
            var el = keyToEl[k]
            if (el == null && k.startsWith("")) {
                val pk = sToE(k)
                if (pk != null) el = keyToEl[pk]
            }
            if (el == null) continue
            move[el] = d
        }
        if (move.isEmpty()) return nodes
        return nodes.map { applyCopy(move, it) }
    }

    private fun applyCopy(move: HashMap<GEl, Pair<Float, Float>>, node: GNode): GNode {
        if (node !is GEl) return node
        val kids = node.children.map { applyCopy(move, it) }
        val d = move[node]
        if (d == null) {
            // recréer seulement si un enfant a changé.
            return if (kids.zip(node.children).any { (a, b) -> a !== b })
                GEl(node.tag, node.style, node.attrs, kids, node.html) else node
        }
        val (dx, dy) = d
        val cur = node.style["translate"]
        val tok = when (cur) {
            is String -> Css.tokens(cur.trim())
            is Number -> listOf("$cur" + "")
            else -> emptyList()
        }
        fun plus(v: String, d0: Float): String {
            val mag = if (d0 < 0f) -d0 else d0
            val sign = if (d0 < 0f) " - " else " + "
            return "calc($v$sign$mag" + ""
        }
        val tx = tok.getOrNull(0) ?: ""
        val ty = tok.getOrNull(1) ?: ""
        val newT = plus(tx, dx) + " " + plus(ty, dy)
        val style = LinkedHashMap(node.style)
        style["translate"] = newT
        return GEl(node.tag, style, node.attrs, kids, node.html)
    }

    /**
     * Pièce sous le point `(x, y)` : la boîte la plus basse au point, puis ses
     * ancêtres tant qu'ils restent petits (au plus [PIECE_MAX] de la racine),
     * résolue à son élément source. Retourne la première clé de son entrée.
     */
    fun pick(nodes: List<GNode>, root: Box, x: Float, y: Float): String? {
        val rootA = (root.w * root.h).coerceAtLeast(1f)
        var hit: Box? = null
        fun find(b: Box) {
            for (k in b.kids) {
                if (k.isText || k.el == null) continue
                if (x in k.x..(k.x + k.w) && y in k.y..(k.y + k.h) && k.w * k.h > 0f) hit = k
                find(k)
            }
            b.anon?.forEach(::find)
            for (k in b.absKids) {
                if (x in k.x..(k.x + k.w) && y in k.y..(k.y + k.h) && k.w * k.h > 0f) hit = k
                find(k)
            }
        }
        find(root)
        var cur = hit ?: return null
        var parent = cur.parent
        while (parent != null && parent !== root && parent.el != null &&
            parent.w * parent.h <= PIECE_MAX * rootA
        ) { cur = parent; parent = parent.parent }
        val src = cur.el ?: return null
        val ent = entries(nodes).firstOrNull { it.el === src } ?: return null
        return ent.keys.firstOrNull()
    }
}
