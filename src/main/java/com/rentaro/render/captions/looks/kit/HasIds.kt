/*
 * Lets any implementing type expose its ids as a list of strings.
 */
package com.rentaro.render.captions.looks.kit

interface HasIds {
    val ids: List<String>
}
