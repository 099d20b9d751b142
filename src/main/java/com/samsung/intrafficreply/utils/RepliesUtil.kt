/*
 * Keeps a SharedPreferences store of canned replies in step with the reply type read from the
 * "settings" file, with one store for generic replies and one for fun replies. Each reply is a
 * boolean entry keyed as id, separator, text, and false marks a reply not under embargo.
 * refreshReplies rebuilds the store from a shuffled string-array resource and carries true flags
 * over by id. updateReplyEmbargo rewrites one entry's flag, and replyNoEmbargoCount tallies the
 * false ones. With the "own" type, no store is refreshed or chosen.
 */
package com.samsung.intrafficreply.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.samsung.intrafficreply.App
import com.samsung.intrafficreply.R
import com.samsung.intrafficreply.data.ReplyValuePair
import com.samsung.intrafficreply.services.TripService
import java.util.Locale
import kotlin.text.Regex

@Suppress("UNCHECKED_CAST")
object RepliesUtil
{
    private val TAG = RepliesUtil::class.java.simpleName

    private const val SEPARATOR = "|"
    // The pipe is escaped because a bare | in a regex is an alternation of two empty patterns and
    // would split between every character.
    const val SEPARATOR_REGEX_JAVA = "\\" + SEPARATOR
    private val SEPARATOR_REGEX = Regex(SEPARATOR_REGEX_JAVA)

    // Maps the current reply type to its store; "own" or any unknown value yields null.
    private fun getRepliesForEmbargo(): SharedPreferences?
    {
        var preferences: SharedPreferences? = null

        when (App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("reply_type", "generic"))
        {
            "generic" -> preferences = App.app.getSharedPreferences("replies_generic", Context.MODE_PRIVATE)

            "fun" -> preferences = App.app.getSharedPreferences("replies_fun", Context.MODE_PRIVATE)
        }

        return preferences
    }

    @JvmStatic
    fun updateReplyEmbargo(
        replyID: Int,
        embargo: Boolean
    )
    {
        val preferences = getRepliesForEmbargo() ?: return
        val all = preferences.all

        for ((key) in all)
        {
            // A key such as "12|Hello" splits into ["12", "Hello"], so parts[0] is the id.
            val parts = key.split(SEPARATOR_REGEX).toTypedArray()
            if (parts.isEmpty())
            {
                continue
            }
            // A key whose part before the separator is not a number makes Integer.valueOf throw
            // out of this method.
            val itemReplyId = Integer.valueOf(parts[0])
            if (itemReplyId != replyID)
            {
                continue
            }

            // Only the first key with a matching id is written, because of the break, and commit
            // writes it synchronously.
            val editor: SharedPreferences.Editor = preferences.edit()
            editor.putBoolean(key, embargo)
            editor.commit()
            break
        }
    }

    @JvmStatic
    fun refreshReplies()
    {
        Log.i(TAG, "RefreshReplies")
        var list : List<ReplyValuePair> ?= null
        var preferences: SharedPreferences? = null

        when (App.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("reply_type", "generic"))
        {
            "fun" ->
            {
                preferences = App.app.getSharedPreferences("replies_fun", Context.MODE_PRIVATE)
                list = shuffledRepliesFun()
            }
            "generic" ->
            {
                preferences = App.app.getSharedPreferences("replies_generic", Context.MODE_PRIVATE)
                list = shuffledRepliesGeneric()
            }
            "own" ->
            {
                return
            }
        }
        
        // Reached with null only when the reply type is neither "fun", "generic" nor "own".
        if (preferences == null)
        {
            return
        }

        val editor: SharedPreferences.Editor = preferences.edit()
        // Ids flagged true are collected before the clear so they survive the reshuffle.
        val activeReplies: MutableList<Int> = ArrayList()
        try
        {
            val all = preferences.all
            for ((key, value) in all)
            {
                val parts = key.split(SEPARATOR_REGEX).toTypedArray()
                if (parts.isEmpty())
                {
                    continue
                }
                val replyId = Integer.valueOf(parts[0])
                // Comparing the lowercased text accepts both a stored Boolean true and a string
                // "true".
                if (value.toString().lowercase(Locale.getDefault()) == "true")
                {
                    activeReplies.add(replyId)
                }
            }
        } catch (e: Exception)
        {
        }
        // Android applies an editor's clear before its puts at commit, so the new entries are not
        // wiped. Stale texts disappear, but a flag follows its id: a stored "3|Hello"=true becomes
        // "3|Hi"=true if the resource now pairs 3 with "Hi".
        editor.clear()
        // Never null here, because each branch that sets preferences also sets list.
        for (i in list!!.indices)
        {
            val pair = list[i]
            Log.i(TAG, "reply #" + (i + 1) + " : " + pair.Reply)
            editor.putBoolean("${pair.Id}$SEPARATOR${pair.Reply}", activeReplies.contains(pair.Id))
        }
        editor.commit()
    }

    @JvmStatic
    fun shouldReact(): Boolean
    {
        // Only the waiting and started trip states return true.
        return when (TripService.getTripState())
        {
            "state_waiting", "state_started" -> true
            else -> false
        }
    }

    // Counts entries whose value is false, i.e. replies not under embargo.
    @JvmStatic
    fun replyNoEmbargoCount(): Int
    {
        var noEmbargoCount = 0

        val preferences: SharedPreferences = getRepliesForEmbargo()!!
        val all = preferences.all

        for ((_, value) in all)
        {
            if (value.toString().lowercase(Locale.getDefault()) == "false")
            {
                noEmbargoCount++
            }
        }

        return noEmbargoCount
    }

    private fun shuffledRepliesGeneric(): List<ReplyValuePair>
    {
        Log.i(TAG, "ShuffledRepliesGeneric")
        // Resource items are expected as "id|text".
        val allReplies = LocaleUtil.context.resources.getStringArray(R.array.replies_generic)
        val shuffledList: MutableList<ReplyValuePair> = ArrayList()
        for (reply in allReplies)
        {
            try
            {
                val replyValuePair = reply.split(SEPARATOR_REGEX).toTypedArray()
                if (replyValuePair.isEmpty())
                {
                    continue
                }
                // An item without a separator yields one part, so index 1 throws; that item is
                // skipped, as is one with a non-numeric id.
                shuffledList.add(ReplyValuePair(replyValuePair[0].toInt(), replyValuePair[1]))
            } catch (e: Exception)
            {
                e.printStackTrace()
            }
        }
        return Shuffler.shuffle(shuffledList)
    }

    private fun shuffledRepliesFun(): List<ReplyValuePair>
    {
        Log.i(TAG, "ShuffledRepliesFun")
        val repliesFun = LocaleUtil.context.resources.getStringArray(R.array.replies_fun)
        val shuffledList: MutableList<ReplyValuePair> = ArrayList()
        for (reply in repliesFun)
        {
            try
            {
                val replyValuePair = reply.split(SEPARATOR_REGEX).toTypedArray()
                if (replyValuePair.isEmpty())
                {
                    continue
                }
                // Unlike the generic variant, bad items here are skipped without logging.
                shuffledList.add(ReplyValuePair(replyValuePair[0].toInt(), replyValuePair[1]))
            } catch (e: Exception)
            {
            }
        }
        return Shuffler.shuffle(shuffledList)
    }
}
