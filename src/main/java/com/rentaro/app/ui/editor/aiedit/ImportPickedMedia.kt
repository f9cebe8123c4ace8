package com.rentaro.app.ui.editor.aiedit

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.rentaro.app.aiedits.OwnMedia
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.MediaLibrary
import com.rentaro.core.model.MediaKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Importe ce que l'utilisateur a choisi depuis son appareil. Où ça va
 *  dépend du bouton d'où elle est arrivée : "Ma photo" (avatar) ou les
 *  photos du contenu. Plusieurs médias peuvent être choisis d'un coup —
 *  chacun devient un emplacement séparé. Masque le spinner à la fin ; un
 *  import de clip raté est simplement ignoré. */
internal suspend fun importPickedMedia(
    uris: List<Uri>, pin: String?, avatar: Boolean, ctl: EditorController, clips: Boolean,
    context: Context, role: String?, busy: MutableState<Boolean>,
) {
    // La cible ne s'applique que lorsqu'un seul média a été choisi.
    val pinNow = pin.takeIf { uris.size == 1 }
    val ownMedia = mutableListOf<JSONObject>()
    for (uri in uris) {
        // En mode avatar tout devient média propre ; en mode clips tout passe
        // par la piste vidéo ; sinon seules les vidéos y passent.
        val asClip = when {
            // Avatar is checked first, so it overrides clips even when both flags are true.
            avatar -> false
            clips -> true
            else -> (context.contentResolver.getType(uri) ?: "").startsWith("video/")
        }
        val om = if (asClip) {
            // Le média est ajouté comme clip sur la piste vidéo ET référencé
            // comme média propre.
            val clip = runCatching { MediaLibrary.import(context, uri, ctl.project.sourcePath) }
                .getOrNull()
            // A clip that imports but is not a video never reaches the track.
            if (clip != null && clip.kind == MediaKind.VIDEO) {
                ctl.track.addMedia(clip)
                withContext(Dispatchers.IO) { OwnMedia.fromClip(clip, pinNow, role) }
            } else null   // import raté ou média non vidéo → ignoré
        } else {
            withContext(Dispatchers.IO) {
                OwnMedia.fromUri(context, ctl.project, uri, pinNow, role)
            }
        }
        if (om != null) ownMedia += om
    }
    if (avatar) {
        // Avatar mode uses only the first imported media. Any later picks are still imported, but
        // their results are discarded.
        ownMedia.firstOrNull()?.let { om ->
            ctl.aiEdit.aiEdit { it.copy(details = it.details.copy(photo = om.optString("src"))) }
        }
    } else {
        val photos = photosOf(ctl)
        // The cap of 12 counts photos already saved, so once the list is full every extra pick is
        // silently dropped.
        for (om in ownMedia) if (photos.size < 12) photos += om
        savePhotos(ctl, photos)
    }
    busy.value = false
}
