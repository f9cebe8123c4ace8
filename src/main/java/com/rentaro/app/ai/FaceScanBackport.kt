/*
 * Declares an empty class with no members or behaviour.
 */
package com.rentaro.app.ai

class FaceScanBackport
