/*
 * Keeps the full List<ClsMsg> generic type at runtime, so Jackson's convertValue builds typed
 * elements.
 */
package app.ui.sysmsg

import com.symetro.passenger.entity.ClsMsg
import com.fasterxml.jackson.core.type.TypeReference

class MessageListType : TypeReference<kotlin.collections.List<ClsMsg>>()
