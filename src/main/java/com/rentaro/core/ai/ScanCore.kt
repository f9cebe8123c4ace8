package com.rentaro.core.ai

/** `joinFaces` appends window `b` to window `a`: faces of `b`'s first frame are
 *  matched onto faces of `a`'s last frame by box overlap and keep those ids;
 *  every other id of `b` gets a fresh id above the highest id in `a`. */

const val REFINE_SHARE = 0.015

fun joinFaces(a: List<Faces.Frame>, b: List<Faces.Frame>, cut: Boolean): List<Faces.Frame> {
  val af = a.lastOrNull()?.faces ?: emptyList()
  val bf = b.firstOrNull()?.faces ?: emptyList()
  // Fresh ids start one above the highest id anywhere in `a`, or at 1 when `a` has no faces.
  var next = a.flatMap { f -> f.faces.map { it.id } }.maxOrNull()?.plus(1) ?: 1
  val map = HashMap<Int, Int>()
  // On a cut no face is matched, so every face in `b` gets a new id.
  if (!cut) {
    val used = HashSet<Int>()
    // Biggest faces claim first so small ones can't steal their identity.
    bf.sortedByDescending { val q = Faces.box(it); q[2] * q[3] }.forEach { f ->
      val fb = Faces.box(f)
      val best = af.filter { it.id !in used }.maxByOrNull { FaceTracker.iou(fb, Faces.box(it)) }
      if (best != null && FaceTracker.iou(fb, Faces.box(best)) >= 0.25) {
        map[f.id] = best.id; used.add(best.id)
      }
    }
  }
  val out = ArrayList<Faces.Frame>(a + b.map { fr ->
    Faces.Frame(fr.t, fr.faces.map { f ->
      Faces.Face(map.getOrPut(f.id) { next++ }, f.p)
    })
  })
  return out
}
