/*
 * Renders one row of a lazy projects list from rows already split into groups. Each card's
 * position is rowIndex*2+i, which picks its thumbnail colour from the end of the full project list
 * and is passed to ProjectCard along with remembered open, duplicate and delete actions. Every
 * card in every row shares the same copying and copyError states. A flag that projectsHomeEarly
 * computes from shownAt adds appIn(2) to the row and is also passed to each card.
 */
package com.rentaro.app.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.rentaro.app.AppGraph
import com.rentaro.app.ui.common.appIn
import com.rentaro.app.ui.editorscreens.tourPart
import com.rentaro.core.model.Project

import kotlinx.coroutines.CoroutineScope

/**
 * One row of the projects grid: up to two cards side by side, each taking an equal share of the width.
 */
class ProjectsHomeItemContent(
    private val items: List<List<Project>>,
    private val shownAt: Long,
    private val graph: AppGraph,
    private val projects: List<Project>,
    private val onOpen: (Project) -> Unit,
    private val scope: CoroutineScope,
    private val copying: MutableState<String?>,
    private val copyError: MutableState<String?>,
) {
    /**
     * rowIndex must be a valid index into items, or items[rowIndex] throws.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, rowIndex: Int) {
        val row = items[rowIndex]
        val fresh = projectsHomeEarly(shownAt)
        Row(
            modifier =
                Modifier
                    .padding(horizontal = 16.dp)
                    .then(if (fresh) Modifier.appIn(2) else Modifier)
                    .fillMaxWidth()
                    .tourPart("projects#row$rowIndex")
                    .padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEachIndexed { i, project ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // This index is only correct if each earlier row holds exactly two projects;
                    // for example, the second card of row 3 gets 3*2+1 = 7.
                    val idx = rowIndex * 2 + i
                    // Reading the shared state here makes the row recompose whenever a copy starts
                    // or ends.
                    val isCopying = copying.value
                    // Counts from the end of projects, so adding projects at the front leaves
                    // existing colours unchanged. With 5 projects and idx 1, the index is 3 %
                    // THUMB_COLORS.size. coerceAtLeast(0) keeps the index from going negative.
                    val thumbColor = THUMB_COLORS[(projects.size - 1 - idx).coerceAtLeast(0) % THUMB_COLORS.size]
                    // The key makes recomposition reuse the same action instance until onOpen or
                    // project changes.
                    val onClick: () -> Unit = remember(onOpen, project) { ProjectOpenAction(onOpen, project) }
                    val onCopy: () -> Unit =
                        remember(project, scope, graph) { DuplicateProjectAction(project, scope, copying, copyError, graph) }
                    val onSecondary: () -> Unit =
                        remember(scope, graph, project) {
                            DeleteProjectAction(
                                scope,
                                graph,
                                project,
                            )
                        }
                    ProjectCard(graph, project, idx, isCopying, fresh, thumbColor, onClick, onCopy, onSecondary)
                }
            }
            // Keep a single-card row at slot width instead of stretching to full bleed.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
