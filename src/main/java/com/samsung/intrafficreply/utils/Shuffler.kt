/*
 * Builds a randomly ordered list by repeatedly moving a random element out of the input, which
 * leaves the passed list empty.
 */
package com.samsung.intrafficreply.utils

import java.util.Random

object Shuffler
{
    @JvmStatic
    fun <T> shuffle(input: MutableList<T>): List<T>
    {
        val shuffled: MutableList<T> = ArrayList()
        while (input.isNotEmpty())
        {
            val randPick = Random().nextInt(input.size)
            shuffled.add(input[randPick])
            input.removeAt(randPick)
        }
        return shuffled
    }
}
