/*
 * Parses the bundled JSON asset into a map from face key to FaceMetrics, keeping JSON key order,
 * and caches it in a volatile field so the FACE_METRICS getter parses only until the first load
 * completes.
 */
package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.kit.LookAssets
import org.json.JSONObject

// Per-char advances + vertical metrics per face, loaded once from the bundled asset
private const val FACE_METRICS_ASSET = "looks/lark/faceMetrics.json"

@Volatile
private var faceMetricsCache: Map<String, FaceMetrics>? = null

private fun loadFaceMetrics(): Map<String, FaceMetrics> {
  faceMetricsCache?.let { return it }
  val root = JSONObject(LookAssets.text(FACE_METRICS_ASSET))
  val out = LinkedHashMap<String, FaceMetrics>()
  for (key in root.keys()) {
    val o = root.getJSONObject(key)
    val adv = o.getJSONObject("adv")
    // Doubling the capacity keeps entries under HashMap's 0.75 load factor: 50 advances give
    // capacity 100, so filling never rehashes.
    val m = HashMap<String, Double>(adv.length() * 2)
    for (ak in adv.keys()) m[ak] = adv.getDouble(ak)
    out[key] = FaceMetrics(
      file = o.getString("file"),
      asc = o.getDouble("asc"),
      desc = o.getDouble("desc"),
      cap = o.getDouble("cap"),
      xh = o.getDouble("xh"),
      avg = o.getDouble("avg"),
      adv = m,
    )
  }
  // Publishing only after the loop means readers never see a partly filled map.
  faceMetricsCache = out
  return out
}

val FACE_METRICS: Map<String, FaceMetrics> get() = loadFaceMetrics()
