package com.esri.responder.tennineone.screen.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import com.esri.responder.tennineone.architecture.database.entity.mission.Member

/**
 * The signed-in user's row: full name above the user name.
 */
class MemberPreferenceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    fun setMember(member: Member) {
        title = member.fullName
        summary = member.userName
    }
}
