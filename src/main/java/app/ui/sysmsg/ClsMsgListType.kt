/*
 * Captures List<ClsMsg> as a generic type for Jackson to deserialize into.
 */
package app.ui.sysmsg

import com.symetro.passenger.entity.ClsMsg
import com.fasterxml.jackson.core.type.TypeReference

class ClsMsgListType : TypeReference<List<ClsMsg>>()
