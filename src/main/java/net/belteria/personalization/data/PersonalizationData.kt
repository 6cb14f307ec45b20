/*
 * Data types exchanged with the personalization backend. Serializable ones map JSON fields by
 * property name, DateTime fields go through ISO-8601 strings, and PaymentMethod and Status use
 * their own serializers. Properties with a default may be missing from incoming JSON; all others
 * are required.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.personalization.enums.PaymentMethod
import net.belteria.personalization.enums.Status
import net.belteria.personalization.serializers.PaymentMethodSerializer
import net.belteria.personalization.serializers.StatusSerializer

/** Where and as whom the library talks to the personalization backend. */
data class MainRequestParameters(val baseUrl: String, val client: String, val redirectUri: String)

/**
 * validToInSecondsSince1970 is epoch seconds, comparable with DateTime.getSecondsSince1970, not
 * milliseconds.
 */
@Serializable
data class TokenResultParameters(val token: String, val refreshToken: String, val validToInSecondsSince1970: Long)

@Serializable
data class LoginParameters(val clientID: String, val tokenResultParameters: TokenResultParameters)

/**
 * A missing value decodes as null.
 */
@Serializable
data class UserProperty(val id: String, val name: String, val value: String? = null)

/**
 * Every property has a default, so an empty JSON object decodes to a profile with empty id and
 * user name and no properties.
 */
@Serializable
data class UserProfile(
    val id: String = "",
    val userName: String = "",
    val firstName: String? = null,
    val lastName: String? = null,
    val email: String? = null,
    val properties: List<UserProperty> = emptyList()
)

@Serializable
data class DeleteUserProfileResponse(val deleted: Boolean)

@Serializable
data class ChangePasswordData(val oldPassword: String, val newPassword: String)

@Serializable
data class ChangePasswordDataResult(val changed: Boolean)

@Serializable
data class ChangeUserNameData(val newUserName: String, val password: String)

@Serializable
data class ChangeUserNameResult(val userName: String)

@Serializable
data class ChangeSecurityQuestionParameter(val question: String, val answer: String)

@Serializable
data class UserPaymentProvider(
    val name: String,
    val displayName: String,
    @Serializable(with = PaymentMethodSerializer::class) val paymentMethod: PaymentMethod
)

/**
 * A missing status decodes as Status.Undefined, and a missing maskedAccount as null.
 */
@Serializable
data class PaymentData(
    val providerName: String,
    @Serializable(with = PaymentMethodSerializer::class) val paymentMethod: PaymentMethod,
    val maskedAccount: String? = null,
    @Serializable(with = StatusSerializer::class) val status: Status = Status.Undefined
)

@Serializable
data class PaymentUpdateResponse(
    val userId: String,
    val providerName: String,
    @Serializable(with = StatusSerializer::class) val status: Status
)

/**
 * All three properties are required, so a response missing pairingId or paymentData fails to
 * decode.
 */
@Serializable
data class PaymentUpdateConfirmResponse(
    @Serializable(with = StatusSerializer::class) val status: Status,
    val paymentData: PaymentData,
    val pairingId: String
)

@Serializable
data class PaymentAgreement(
    val pairingId: String,
    val providerName: String,
    val mandateReference: String,
    @Serializable(with = StatusSerializer::class) val status: Status
)

/**
 * Holds the favoured payment method beside the list of all stored payment data.
 */
@Serializable
data class AllPaymentInfoResult(
    @Serializable(with = PaymentMethodSerializer::class) val favourPaymethod: PaymentMethod,
    val paymentInfos: List<PaymentData>
)

@Serializable
data class FavourPaymethodData(@Serializable(with = PaymentMethodSerializer::class) val paymentMethod: PaymentMethod)

@Serializable
data class FavourPaymethodResult(
    @Serializable(with = PaymentMethodSerializer::class) val paymentMethod: PaymentMethod,
    @Serializable(with = StatusSerializer::class) val status: Status
)

/**
 * validFrom and validTo are read with DateTime.fromISO8601, so text without an offset counts as
 * UTC. A missing document decodes as null.
 */
@Serializable
data class TicketEntitlement(
    val id: String,
    val productName: String,
    val usage: Int,
    @Serializable(with = ISO8601DateTimeSerializer::class) val validFrom: DateTime,
    @Serializable(with = ISO8601DateTimeSerializer::class) val validTo: DateTime,
    val document: String? = null
)

/**
 * bookingId may be absent and decodes as null; passengers defaults to 1 when missing.
 */
@Serializable
data class BookingOnDemandTrip(
    val bookingId: String? = null,
    val origin: String,
    val destination: String,
    @Serializable(with = ISO8601DateTimeSerializer::class) val departure: DateTime,
    val passengers: Int = 1
)
