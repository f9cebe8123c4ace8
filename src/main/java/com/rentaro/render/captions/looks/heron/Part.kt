package com.rentaro.render.captions.looks.heron

// A page part spanning word indexes from..to, with its big-word index and an optional photo.
internal class Part(val from: Int, val to: Int, val big: Int, var photo: SetPhoto? = null)
