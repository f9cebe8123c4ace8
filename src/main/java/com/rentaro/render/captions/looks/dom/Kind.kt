/*
 * Eight box kinds; Box.inlineLevel counts five of them as inline-level.
 */
package com.rentaro.render.captions.looks.dom

enum class Kind { BLOCK, INLINE_BLOCK, FLEX, INLINE_FLEX, TEXT, SVG, IMG, BREAK }
