/*
 * Holds one contact record from the remote layer: text identity, role and contact fields, plus
 * optional numeric organization and person IDs.
 */
package kr.co.melvadex.work.data.remote

import kotlinx.serialization.Serializable

/**
 * Decoding fails without contactId and name; any other missing field falls back to null, false or
 * the fixed category label.
 */
@Serializable
data class ContactItemDto(
    val contactId: String,
    val sourceType: String? = null,
    val category: String = "기타",
    val name: String,
    val organizationName: String? = null,
    val departmentName: String? = null,
    val positionName: String? = null,
    val dutyName: String? = null,
    val roleText: String? = null,
    val mobileNo: String? = null,
    val telNo: String? = null,
    val email: String? = null,
    val employeeId: String? = null,
    val contactOrganizationId: Long? = null,
    val contactPersonId: Long? = null,
    val isPrimary: Boolean = false,
)
