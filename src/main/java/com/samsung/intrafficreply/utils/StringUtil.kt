/*
 * Normalizes identifiers and sender names by cutting off anything from the first "(" or ":".
 */
package com.samsung.intrafficreply.utils

import java.util.Locale

object StringUtil
{
    @JvmStatic
    fun simplifyIdentifier(id: String?): String
    {
        if (id != null)
        {
            // Example: "Mr. Big-Co (Work)" becomes "mrbigco(work)" and then "mrbigco".
            var simplified = id
                .lowercase(Locale.getDefault())
                .replace(" ", "")
                .replace(".", "")
                .replace("-", "")
                .replace("_", "")
            // Trims characters with code up to space from both ends, like String.trim().
            simplified = simplified.trim { it <= ' ' }
            // A plain-string split: an input starting with "(" gives an empty first part, so the
            // result is "".
            var split = simplified.split("(").toTypedArray()
            if (split.size > 1)
            {
                simplified = split[0]
            }
            split = simplified.split(":").toTypedArray()
            return if (split.size > 1)
            {
                split[0]
            } else simplified
        }
        return ""
    }

    @JvmStatic
    fun cleanSenderName(name: String?): String
    {
        if (name != null)
        {
            // No lowercasing or character removal here. "Team Lead (work)" becomes "Team Lead "
            // with its trailing space kept, because the trim runs before the cut.
            var simplified = name.trim { it <= ' ' }
            var split = simplified.split("(").toTypedArray()
            if (split.size > 1)
            {
                simplified = split[0]
            }
            split = simplified.split(":").toTypedArray()
            return if (split.size > 1)
            {
                split[0]
            } else simplified
        }
        return ""
    }
}
