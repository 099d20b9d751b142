/*
 * Language-region tags for French and Dutch, including the mixed fr-NL.
 */
package com.samsung.intrafficreply.constants

object SupportedLanguage {
    const val FR = "fr-FR"
    const val NL = "nl-NL"
    const val FR_NL = "fr-NL"
    const val BE_FR = "fr-BE"
    const val BE_NL = "nl-BE"
}
