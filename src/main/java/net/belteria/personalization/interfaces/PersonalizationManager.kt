/*
 * Declares what an app can ask of the personalization library: login and tokens, the profile,
 * payment, ticket entitlements and booking-on-demand trips. Almost every call is suspending and
 * returns its result beside an error. A null error means success, and the result is null on
 * failure. The update calls that have no result return only the error. The managers and
 * repositories beneath need a bearer token and MainRequestParameters on every call. These methods
 * take neither, so whatever implements them has to supply both, the parameters coming from
 * setMainRequestParameters.
 */
package net.belteria.personalization.interfaces

import net.belteria.common.error.BelteriaError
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
import net.belteria.personalization.data.TicketEntitlement
import net.belteria.personalization.data.UserPaymentProvider
import net.belteria.personalization.data.UserProfile
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.http.requests.payment.PairingKey

/**
 * The personalization library: login against the personalization backend and the logged-in
 * user's profile, payment, ticket entitlements and booking-on-demand trips.
 * Login status: 1 logged in, 2 not logged in, 3 token expired.
 */
interface PersonalizationManager {
    /**
     * LoginManager.login, which does the code exchange, puts 0 in the middle of its triple on
     * success and 1 on failure. Those numbers are not the login status codes listed above.
     */
    suspend fun login(code: String?, codeVerifier: String?): Triple<LoginParameters?, Int, BelteriaError?>
    fun getLoginStatus(): Pair<Int, LoginParameters?>
    suspend fun refreshToken(): Pair<LoginParameters?, BelteriaError?>
    fun logout()
    /**
     * Its baseUrl, client and redirectUri are what every backend request and both token grants are
     * built from.
     */
    fun setMainRequestParameters(parameter: MainRequestParameters)

    suspend fun requestUserProfile(): Pair<UserProfile?, BelteriaError?>
    /**
     * The returned error alone tells the outcome: null means the backend took the update.
     */
    suspend fun updateUserProfile(id: String?, userProfile: UserProfile?): BelteriaError?
    suspend fun deleteUserProfile(name: String?, password: String?): Pair<DeleteUserProfileResponse?, BelteriaError?>
    suspend fun changePassword(changePasswordData: ChangePasswordData?): Pair<ChangePasswordDataResult?, BelteriaError?>
    suspend fun changeUserName(changeUserNameData: ChangeUserNameData?): Pair<ChangeUserNameResult?, BelteriaError?>
    suspend fun changeSecurityQuestion(userPropertyId: String?, changeSecurityQuestionParameter: ChangeSecurityQuestionParameter?): BelteriaError?
    suspend fun postCustomerDeactivate(deactivationData: DeactivationData?): Pair<DeactivationResult?, BelteriaError?>

    suspend fun requestUserPaymentProvider(): Pair<List<UserPaymentProvider>?, BelteriaError?>
    suspend fun requestActivePaymentData(): Pair<PaymentData?, BelteriaError?>
    suspend fun requestUserPaymentUpdate(providerName: String?): Pair<PaymentUpdateResponse?, BelteriaError?>
    /**
     * PaymentManager.requestUserPaymentUpdateConfirm takes userId before providerName, the reverse
     * of this order, so forwarding to it needs the arguments swapped.
     */
    suspend fun requestUserPaymentUpdateConfirm(providerName: String?, userId: String?): Pair<PaymentUpdateConfirmResponse?, BelteriaError?>
    suspend fun requestPaymentAgreement(pairingId: String?): Pair<PaymentAgreement?, BelteriaError?>
    suspend fun requestPairingKeys(): Pair<List<PairingKey>?, BelteriaError?>
    suspend fun getCustomerPaymentInfos(): Pair<AllPaymentInfoResult?, BelteriaError?>
    suspend fun postCustomerFavourPaymethod(favourPaymethodData: FavourPaymethodData?): Pair<FavourPaymethodResult?, BelteriaError?>

    /**
     * EntitlementManager sends usage and id as query filters only when they are not null;
     * enableDocument always goes along.
     */
    suspend fun requestTicketEntitlement(enableDocument: Boolean, usage: Int?, id: String?): Pair<List<TicketEntitlement>?, BelteriaError?>

    suspend fun requestBookingOnDemandTrips(minDateTime: String?): Pair<List<BookingOnDemandTrip>?, BelteriaError?>
    suspend fun addBookingOnDemandTrip(bookingOnDemandTrip: BookingOnDemandTrip?): Pair<BookingOnDemandTrip?, BelteriaError?>
    /**
     * BookingOnDemandTripsManager's delete sets this Boolean to true exactly when its error is
     * null.
     */
    suspend fun deleteBookingOnDemandTrip(bookingId: String?): Pair<Boolean, BelteriaError?>
}
