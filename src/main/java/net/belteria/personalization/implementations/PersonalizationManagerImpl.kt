/*
 * Implements PersonalizationManager as a thin front: each account, payment, entitlement, profile,
 * booking-on-demand and customer request is checked against two preconditions and then handed to
 * an injected helper. The caller must first pass MainRequestParameters through
 * setMainRequestParameters. That object is held only in memory and forwarded with every delegated
 * call. The access token is read from persistentManager's stored login parameters on each request,
 * so whatever the store holds at call time is what gets sent. When a precondition is missing, the
 * method returns a PersonalizationError in its result instead of calling a helper. Login status is
 * worked out locally from the stored token's expiry and client id.
 */
package net.belteria.personalization.implementations

import net.belteria.common.error.CommonError
import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.personalization.data.AllPaymentInfoResult
import net.belteria.personalization.data.BookingOnDemandTrip
import net.belteria.personalization.data.ChangePasswordData
import net.belteria.personalization.data.ChangePasswordDataResult
import net.belteria.personalization.data.ChangeSecurityQuestionParameter
import net.belteria.personalization.data.ChangeUserNameData
import net.belteria.personalization.data.ChangeUserNameResult
import net.belteria.personalization.data.DeleteUserProfileResponse
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.FavourPaymethodResult
import net.belteria.personalization.data.LoginParameters
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PaymentAgreement
import net.belteria.personalization.data.PaymentData
import net.belteria.personalization.data.PaymentUpdateConfirmResponse
import net.belteria.personalization.data.PaymentUpdateResponse
import net.belteria.personalization.data.PersonalizationError
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.data.TicketEntitlement
import net.belteria.personalization.data.UserPaymentProvider
import net.belteria.personalization.data.UserProfile
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.http.requests.payment.PairingKey
import net.belteria.personalization.interfaces.PersonalizationManager
import net.belteria.personalization.repository.CustomerRepository
import net.belteria.personalization.util.BookingOnDemandTripsManager
import net.belteria.personalization.util.EntitlementManager
import net.belteria.personalization.util.LoginManager
import net.belteria.personalization.util.PaymentManager
import net.belteria.personalization.util.PersistentManager
import net.belteria.personalization.util.TokenRefreshmentManager
import net.belteria.personalization.util.UserProfileManager

/**
 * @suppress
 */
class PersonalizationManagerImpl(
    private val loginManager: LoginManager,
    private val persistentManager: PersistentManager,
    private val refreshmentManager: TokenRefreshmentManager,
    private val paymentManager: PaymentManager,
    private val entitlementManager: EntitlementManager,
    private val userProfileManager: UserProfileManager,
    private val bookingOnDemandTripsManager: BookingOnDemandTripsManager,
    private val customerRepository: CustomerRepository
) : PersonalizationManager {

    /**
     * Shared by all request methods. Only setMainRequestParameters assigns it, and always with a
     * non-null value, so once set it never goes back to null. That is why the !! after a passing
     * hasMainPersonalizationRequestParameters() check cannot throw. Because it is a mutable
     * property, Kotlin cannot smart-cast it after a null check, hence the !! or a local copy.
     */
    private var mainRequestParameter: MainRequestParameters? = null
    private val logger: Logger = Logging.logger("PersonalizationLib")

    /**
     * Needs only the main request parameters, not a stored token. The code and verifier are passed
     * unchanged to loginManager, which produces the whole result.
     */
    override suspend fun login(
        code: String?,
        codeVerifier: String?
    ): Triple<LoginParameters?, Int, BelteriaError?> {

        // Copying the property into a local lets Kotlin smart-cast it to non-null after the check
        // below, so the delegate call needs no !!.
        val mainRequestParameter = this.mainRequestParameter

        if (mainRequestParameter == null) {
            logger.debug("PersonalizationManager") { "login: no token request parameters set" }
            val e = PersonalizationError(
                PersonalizationErrorCodes.NoTokenRequestParameters.code,
                "No token request parameters set!"
            )
            // Returns 1 as the middle value with no login parameters. The error code is the same
            // one getNoReferenceTokenRequestParametersFoundError uses, but the message text
            // differs.
            return Triple(null, 1, e)
        }

        return loginManager.login(code, codeVerifier, mainRequestParameter)
    }

    /**
     * Derives status locally, without calling any helper except the persistent store. The first
     * value is 2 when no main parameters are set, nothing is stored, or the stored client id
     * differs. It is 1 when the token expiry is still in the future, and 3 otherwise.
     */
    override fun getLoginStatus(): Pair<Int, LoginParameters?> {
        logger.debug("PersonalizationManager") { "getLoginStatus" }

        if (this.mainRequestParameter == null) {
            logger.debug("PersonalizationManager") { "getLoginStatus: no main request parameters set" }
            return Pair(2, null)
        }

        // With nothing stored, the pair carries null. In the client-mismatch case below, the
        // stored parameters are still returned alongside 2.
        val loginParameters = persistentManager.getLoginParameters() ?: return Pair(2, null)

        // Login parameters stored for a different client than the current main parameters are not
        // reported as valid, even if their token has not expired.
        if (loginParameters.clientID != mainRequestParameter!!.client) {
            return Pair(2, loginParameters)
        }

        // Strict comparison of whole seconds. With validTo at 1000, a current time of 999 gives 1,
        // while 1000 or later gives 3.
        if (loginParameters.tokenResultParameters.validToInSecondsSince1970 > DateTime().getSecondsSince1970()) {
            return Pair(1, loginParameters)
        }

        return Pair(3, loginParameters)
    }

    /**
     * The check order differs from the request methods. Stored login parameters are required
     * first, and their absence yields a generic CommonError(-1) rather than a
     * PersonalizationError. Only then are the main parameters checked. The stored refresh token is
     * sent, not the access token.
     */
    override suspend fun refreshToken(): Pair<LoginParameters?, BelteriaError?> {
        logger.debug("PersonalizationManager") { "refreshToken" }

        val loginParameters =
            persistentManager.getLoginParameters() ?: return Pair(
                null,
                CommonError(-1, "Unknown Error")
            )

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
        return refreshmentManager.requestRefreshedLoginParameters(
            loginParameters.tokenResultParameters.refreshToken,
            mainRequestParameter!!
        )
    }

    /**
     * Only the persistent store is cleared. mainRequestParameter is kept, so a later login works
     * without calling setMainRequestParameters again.
     */
    override fun logout() {
        persistentManager.clear()
        logger.debug("PersonalizationManager") { "logout" }
    }

    /**
     * Must be called before login or any request method, since all of them read this value.
     * Calling it again replaces the parameters for every following call, and getLoginStatus then
     * compares stored logins against the new client.
     */
    override fun setMainRequestParameters(parameter: MainRequestParameters) {
        mainRequestParameter = parameter
    }

    /**
     * This pattern is shared by the request methods below. Read the stored access token and fail
     * with NoAccessTokenAvailable if it is absent. Then fail with NoTokenRequestParameters if no
     * main parameters were set. Otherwise delegate. The token check comes first, so with both
     * missing the caller sees the access-token error.
     */
    override suspend fun requestUserProfile(): Pair<UserProfile?, BelteriaError?> {
        logger.debug("PersonalizationManager") { "requestUserProfile" }

        // The token is used as stored and its expiry is not checked here, so an expired token is
        // still passed on. getLoginStatus and refreshToken are the places that look at expiry.
        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        return userProfileManager.startUserProfileRequest(
            mainAccessToken,
            mainRequestParameter!!
        )
    }

    /**
     * name and password are not validated here; null values reach userProfileManager as they are.
     */
    override suspend fun deleteUserProfile(
        name: String?,
        password: String?
    ): Pair<DeleteUserProfileResponse?, BelteriaError?> {
        logger.debug("PersonalizationManager") { "deleteUserProfile" }

        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        return userProfileManager.startDeleteUserProfileRequest(
            name,
            password,
            mainAccessToken,
            mainRequestParameter!!
        )
    }


    override suspend fun requestUserPaymentProvider(): Pair<List<UserPaymentProvider>?, BelteriaError?> {
        logger.debug("PersonalizationManager") { "requestUserPaymentProvider" }

        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        // Uses a fresh PaymentManager instead of the injected one
        return PaymentManager().requestUserPaymentProvider(
            mainAccessToken,
            mainRequestParameter!!
        )
    }

    override suspend fun requestActivePaymentData(): Pair<PaymentData?, BelteriaError?> {
        logger.debug("PersonalizationManager") { "requestActivePaymentData" }

        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        return paymentManager.requestActivePaymentData(
            mainAccessToken,
            mainRequestParameter!!
        )
    }

    override suspend fun requestUserPaymentUpdate(providerName: String?): Pair<PaymentUpdateResponse?, BelteriaError?> {
        logger.debug("PersonalizationManager") { "requestUserPaymentUpdate" }

        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        return paymentManager.requestUserPaymentUpdate(
            providerName,
            mainAccessToken,
            mainRequestParameter!!
        )
    }

    /**
     * The delegate takes userId before providerName, the reverse of this method's parameter order.
     * Keep that order when editing the call.
     */
    override suspend fun requestUserPaymentUpdateConfirm(
        providerName: String?,
        userId: String?
    ): Pair<PaymentUpdateConfirmResponse?, BelteriaError?> {
        logger.debug("PersonalizationManager") { "requestUserPaymentUpdateConfirm" }

        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        return paymentManager.requestUserPaymentUpdateConfirm(
            userId,
            providerName,
            mainAccessToken,
            mainRequestParameter!!
        )
    }

    /**
     * No debug log is written here, nor in the entitlement, booking and profile-change methods
     * below. For these, only a missing-parameter rejection leaves a trace, through
     * hasMainPersonalizationRequestParameters.
     */
    override suspend fun requestPaymentAgreement(pairingId: String?): Pair<PaymentAgreement?, BelteriaError?> {

        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        return paymentManager.requestPaymentAgreement(
            pairingId,
            mainAccessToken,
            mainRequestParameter!!
        )
    }

    override suspend fun requestPairingKeys(): Pair<List<PairingKey>?, BelteriaError?> {

        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        return paymentManager.requestPairingKeys(
            mainAccessToken,
            mainRequestParameter!!
        )
    }

    /**
     * enableDocument, usage and id are forwarded unchanged. A null usage or id is left for
     * entitlementManager to handle.
     */
    override suspend fun requestTicketEntitlement(
        enableDocument: Boolean,
        usage: Int?,
        id: String?
    ): Pair<List<TicketEntitlement>?, BelteriaError?> {

        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        return entitlementManager.requestTicketEntitlements(
            mainAccessToken,
            enableDocument,
            usage,
            id,
            mainRequestParameter!!
        )
    }

    /**
     * minDateTime is forwarded as a raw string and is not parsed or checked here.
     */
    override suspend fun requestBookingOnDemandTrips(minDateTime: String?): Pair<List<BookingOnDemandTrip>?, BelteriaError?> {

        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        return bookingOnDemandTripsManager.requestBookingOnDemandTrips(
            mainAccessToken,
            minDateTime,
            mainRequestParameter!!
        )
    }

    /**
     * A null trip passes the guards and is forwarded; only the token and main parameters are
     * checked here.
     */
    override suspend fun addBookingOnDemandTrip(bookingOnDemandTrip: BookingOnDemandTrip?): Pair<BookingOnDemandTrip?, BelteriaError?> {
        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        return bookingOnDemandTripsManager.addBookingOnDemandTrip(
            mainAccessToken,
            bookingOnDemandTrip,
            mainRequestParameter!!
        )
    }

    /**
     * Guard failures return false rather than null, because the first value of this pair is a
     * non-null Boolean.
     */
    override suspend fun deleteBookingOnDemandTrip(bookingId: String?): Pair<Boolean, BelteriaError?> {
        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(false, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(false, getNoReferenceTokenRequestParametersFoundError())
        }

        return bookingOnDemandTripsManager.deleteBookingOnDemandTrip(
            mainAccessToken,
            bookingId,
            mainRequestParameter!!
        )
    }

    /**
     * Null when nothing is stored or the stored token is null. The safe-call chain folds both
     * cases into one null, which callers turn into the NoAccessTokenAvailable error.
     */
    private fun getMainAccessToken(): String? {
        return persistentManager.getLoginParameters()?.tokenResultParameters?.token
    }

    /**
     * Logs on failure so each rejection for missing main parameters leaves a debug entry. Callers
     * build the matching error themselves with getNoReferenceTokenRequestParametersFoundError.
     */
    private fun hasMainPersonalizationRequestParameters(): Boolean {
        return if (mainRequestParameter == null) {
            logger.debug("PersonalizationManager") { "No main request parameters set" }
            false
        } else {
            true
        }
    }

    /**
     * Builds a new error object on every call. It shares its code with the error built in login
     * but carries a different message.
     */
    private fun getNoReferenceTokenRequestParametersFoundError(): PersonalizationError {
        return PersonalizationError(
            PersonalizationErrorCodes.NoTokenRequestParameters.code,
            "No main token request parameters found!"
        )
    }

    /**
     * Returned, or wrapped in a pair, whenever getMainAccessToken yields null.
     */
    private fun getNoAccessTokenFoundError(): PersonalizationError {
        return PersonalizationError(
            PersonalizationErrorCodes.NoAccessTokenAvailable.code,
            "No access token found!"
        )
    }

    override suspend fun getCustomerPaymentInfos(): Pair<AllPaymentInfoResult?, BelteriaError?> {
        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
        // Logged only after both guards pass, so this entry marks requests that actually reach
        // customerRepository. postCustomerFavourPaymethod and postCustomerDeactivate log in the
        // same position.
        logger.debug("PersonalizationManager") { "getCustomerPaymentInfos" }
        return customerRepository.getCustomerPaymentInfos(
            mainAccessToken,
            mainRequestParameter!!
        )
    }

    /**
     * favourPaymethodData may be null and is forwarded as is; the guards only cover the token and
     * main parameters.
     */
    override suspend fun postCustomerFavourPaymethod(favourPaymethodData: FavourPaymethodData?):
            Pair<FavourPaymethodResult?, BelteriaError?> {
        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }
        logger.debug("PersonalizationManager") { "postCustomerFavourPaymethod" }
        return customerRepository.postCustomerFavourPaymethod(
            mainAccessToken, favourPaymethodData, mainRequestParameter!!
        )
    }

    /**
     * Returns a single error instead of a pair. A guard failure returns its error directly;
     * otherwise the delegate's result is passed back unchanged.
     */
    override suspend fun updateUserProfile(id: String?, userProfile: UserProfile?): BelteriaError? {

        val mainAccessToken: String = getMainAccessToken()
            ?: return getNoAccessTokenFoundError()

        if (!hasMainPersonalizationRequestParameters()) {
            return getNoReferenceTokenRequestParametersFoundError()
        }

        return userProfileManager.updateUserProfile(
            mainAccessToken,
            id,
            userProfile,
            mainRequestParameter!!
        )
    }

    /**
     * changePassword and changeUserName share the guard pattern and forward their data objects,
     * null included, to userProfileManager.
     */
    override suspend fun changePassword(changePasswordData: ChangePasswordData?): Pair<ChangePasswordDataResult?, BelteriaError?> {

        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        return userProfileManager.changePassword(
            mainAccessToken,
            changePasswordData,
            mainRequestParameter!!
        )
    }

    override suspend fun changeUserName(changeUserNameData: ChangeUserNameData?): Pair<ChangeUserNameResult?, BelteriaError?> {

        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        return userProfileManager.changeUserName(
            mainAccessToken,
            changeUserNameData,
            mainRequestParameter!!
        )
    }

    /**
     * Same single-error return as updateUserProfile. userPropertyId and the parameter object are
     * forwarded unchecked.
     */
    override suspend fun changeSecurityQuestion(userPropertyId: String?, changeSecurityQuestionParameter: ChangeSecurityQuestionParameter?): BelteriaError? {

        val mainAccessToken: String = getMainAccessToken()
            ?: return getNoAccessTokenFoundError()

        if (!hasMainPersonalizationRequestParameters()) {
            return getNoReferenceTokenRequestParametersFoundError()
        }

        return userProfileManager.changeSecurityQuestion(
            mainAccessToken,
            userPropertyId,
            changeSecurityQuestionParameter,
            mainRequestParameter!!
        )
    }

    /**
     * Goes to customerRepository, like the other customer endpoints, rather than to
     * userProfileManager, even though it acts on the account.
     */
    override suspend fun postCustomerDeactivate(deactivationData: DeactivationData?): Pair<DeactivationResult?, BelteriaError?> {

        val mainAccessToken: String = getMainAccessToken()
            ?: return Pair(null, getNoAccessTokenFoundError())

        if (!hasMainPersonalizationRequestParameters()) {
            return Pair(null, getNoReferenceTokenRequestParametersFoundError())
        }

        logger.debug("PersonalizationManager") { "postCustomerDeactivate" }
        return customerRepository.postCustomerDeactivate(
            mainAccessToken, deactivationData, mainRequestParameter!!
        )

    }
}
