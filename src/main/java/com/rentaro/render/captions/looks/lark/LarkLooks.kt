package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.CleanLook

/** The Lark looks, keyed by style code. */
object LarkLooks {

  /**
   * Built once, on first access. If two STYLES share a code, the later one wins.
   */
  val LOOKS: Map<String, CleanLook> by lazy {
    STYLES.associate { it.code to makeLook(it) }
  }
}
