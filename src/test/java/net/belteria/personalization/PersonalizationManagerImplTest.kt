/*
 * Drives PersonalizationManagerImpl against a local HTTP backend, logging in through UserBrowser's
 * authorize flow. The tests then exercise profile, password, account, payment, entitlement and
 * on-demand trip requests. Each manager shares one PersistentManager on the Robolectric
 * application, so a second manager in the same test sees the first one's stored login. Most calls
 * return a pair or triple whose last part is the error, and tests read HTTP statuses from it
 * through status. Login must follow setMainRequestParameters, and most requests need a login
 * first.
 */
package net.belteria.personalization

import kotlinx.coroutines.runBlocking
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.DateTime
import net.belteria.personalization.data.BookingOnDemandTrip
import net.belteria.personalization.data.ChangePasswordData
import net.belteria.personalization.data.ChangeSecurityQuestionParameter
import net.belteria.personalization.data.ChangeUserNameData
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PaymentData
import net.belteria.personalization.data.PersonalizationError
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.enums.PaymentMethod
import net.belteria.personalization.enums.Status
import net.belteria.personalization.implementations.PersonalizationManagerImpl
import net.belteria.personalization.repository.CustomerRepository
import net.belteria.personalization.standin.PersonalizationBackendStandIn
import net.belteria.personalization.util.BookingOnDemandTripsManager
import net.belteria.personalization.util.EntitlementManager
import net.belteria.personalization.util.LoginManager
import net.belteria.personalization.util.PaymentManager
import net.belteria.personalization.util.PersistentManager
import net.belteria.personalization.util.TokenRefreshmentManager
import net.belteria.personalization.util.UserProfileManager
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersonalizationManagerImplTest {
    /**
     * JUnit creates a new test instance per test, so each test gets its own backend, which stop
     * closes again.
     */
    private val backend = PersonalizationBackendStandIn()
    private val parameters = MainRequestParameters(backend.baseUrl, "belteria-app", "belteria://login")

    @After
    fun stop() = backend.close()

    /**
     * The other helpers are built new here, so login data reaches later managers only through
     * persistence.
     */
    private fun newManager(): PersonalizationManagerImpl {
        val persistent = PersistentManager(RuntimeEnvironment.getApplication())
        return PersonalizationManagerImpl(LoginManager(persistent), persistent, TokenRefreshmentManager(persistent), PaymentManager(),
            EntitlementManager(), UserProfileManager(), BookingOnDemandTripsManager(), CustomerRepository())
    }

    private fun code(user: String = "anna", password: String = "secret-anna") =
        UserBrowser.authorize(backend.baseUrl, parameters.client, parameters.redirectUri, user, password)

    /**
     * The default password is derived from the user name, so loggedIn("ben") logs in with
     * secret-ben. The third part of login's triple is the error and must be null.
     */
    private fun loggedIn(user: String = "anna", password: String = "secret-$user") = newManager().apply {
        setMainRequestParameters(parameters)
        val (code, verifier) = code(user, password)
        runBlocking { assertNull(login(code, verifier).third) }
    }

    /**
     * Valid only for a non-null PersonalizationError; any other error, or null, makes the cast
     * throw.
     */
    private fun status(error: BelteriaError?) = (error as PersonalizationError).httpStatus

    @Test
    fun loginStatusAcrossRestartsClientsAndLogout() = runBlocking {
        val manager = newManager()
        val (code, verifier) = code()
        val early = manager.login(code, verifier)
        // Logging in before setMainRequestParameters fails with NoTokenRequestParameters and
        // leaves status 2, the same value seen after logout.
        assertEquals(PersonalizationErrorCodes.NoTokenRequestParameters.code, early.third!!.code)
        assertEquals(Pair(2, null), manager.getLoginStatus())

        manager.setMainRequestParameters(parameters)
        assertEquals(400, status(manager.login(code, "wrong verifier").third))
        val (code2, verifier2) = code()
        val (login, result, error) = manager.login(code2, verifier2)
        assertNull(error)
        assertEquals(0, result)
        // Status 1 together with the login data is what a usable login reports.
        assertEquals(Pair(1, login), manager.getLoginStatus())

        // A second manager reads the stored login but cannot refresh until request parameters are
        // set. Once they are, status is 1 again. A different client id turns it into 2 while the
        // login data stays.
        val restarted = newManager()
        assertEquals(PersonalizationErrorCodes.NoTokenRequestParameters.code, restarted.refreshToken().second!!.code)
        restarted.setMainRequestParameters(parameters)
        assertEquals(Pair(1, login), restarted.getLoginStatus())
        restarted.setMainRequestParameters(parameters.copy(client = "other-app"))
        assertEquals(Pair(2, login), restarted.getLoginStatus())

        // logout clears the stored login, so status returns to 2 with no data.
        manager.logout()
        assertEquals(Pair(2, null), manager.getLoginStatus())
    }

    @Test
    fun expiredTokenIsRefusedUntilRefreshed() = runBlocking {
        // A lifetime of zero makes the token expire at once: status becomes 3 and the profile
        // request gets 401.
        backend.tokenLifetimeSeconds = 0
        val manager = loggedIn()
        val (status, expired) = manager.getLoginStatus()
        assertEquals(3, status)
        assertEquals(401, status(manager.requestUserProfile().second))

        // The lifetime is raised before refreshing, so the new token's validTo lies beyond the
        // expired one's.
        backend.tokenLifetimeSeconds = 3600
        val refreshed = manager.refreshToken().first!!
        assertTrue(refreshed.tokenResultParameters.validToInSecondsSince1970 > expired!!.tokenResultParameters.validToInSecondsSince1970)
        assertEquals(Pair(1, refreshed), manager.getLoginStatus())
        assertEquals("anna", manager.requestUserProfile().first!!.userName)
    }

    @Test
    fun userProfileChangesAndDeletion() = runBlocking {
        val manager = loggedIn()
        val profile = manager.requestUserProfile().first!!
        // updateUserProfile returns just the error, which is null on success.
        assertNull(manager.updateUserProfile(profile.id, profile.copy(email = "anna@new.example")))
        assertEquals("anna@new.example", manager.requestUserProfile().first!!.email)

        // A wrong current password is refused with 403.
        assertEquals(403, status(manager.changePassword(ChangePasswordData("wrong", "pw-2")).second))
        assertTrue(manager.changePassword(ChangePasswordData("secret-anna", "pw-2")).first!!.changed)
        // The user name change must be given the password set just before.
        assertEquals("anna2", manager.changeUserName(ChangeUserNameData("anna2", "pw-2")).first!!.userName)
        // changeSecurityQuestion also returns only the error; afterwards the question appears as
        // the single profile property.
        assertNull(manager.changeSecurityQuestion("prop-1", ChangeSecurityQuestionParameter("Best teacher?", "Ms Roth")))
        assertEquals("Best teacher?", manager.requestUserProfile().first!!.properties.single().value)
        // A separate login with the new name and password shows that both changes reached the
        // backend; it leaves manager untouched.
        loggedIn("anna2", "pw-2")

        // After deletion, the same manager's token is refused with 401.
        assertTrue(manager.deleteUserProfile("anna2", "pw-2").first!!.deleted)
        assertEquals(401, status(manager.requestUserProfile().second))
    }

    @Test
    fun deactivationEndsTheAccount() = runBlocking {
        val manager = loggedIn("ben")
        // Deactivation takes the account password and returns Status.Deactivated; the token is
        // refused afterwards.
        assertEquals(Status.Deactivated, manager.postCustomerDeactivate(DeactivationData("secret-ben", "moving")).first!!.status)
        assertEquals(401, status(manager.requestUserProfile().second))
    }

    @Test
    fun withoutLoginEveryRequestLacksAccessToken() = runBlocking {
        // Request parameters are set but no login is made. Every request, even those given null
        // payloads, reports NoAccessTokenAvailable rather than a payload error.
        val manager = newManager().apply { setMainRequestParameters(parameters) }
        val errors = listOf(
            manager.requestUserProfile().second, manager.updateUserProfile("u-1", null), manager.deleteUserProfile("anna", "x").second,
            manager.changePassword(null).second, manager.changeUserName(null).second, manager.changeSecurityQuestion("prop-1", null),
            manager.postCustomerDeactivate(null).second, manager.requestUserPaymentProvider().second, manager.getCustomerPaymentInfos().second,
            manager.requestTicketEntitlement(false, null, null).second, manager.deleteBookingOnDemandTrip("bod-a1").second
        )
        errors.forEach { assertEquals(PersonalizationErrorCodes.NoAccessTokenAvailable.code, it!!.code) }
    }

    @Test
    fun paymentUpdateConfirmPairingAndFavour() = runBlocking {
        val manager = loggedIn()
        // The providers come back in this order, and the account starts on direct debit.
        assertEquals(listOf("sepa", "card", "paypal"), manager.requestUserPaymentProvider().first!!.map { it.name })
        assertEquals(PaymentMethod.DirectDebit, manager.requestActivePaymentData().first!!.paymentMethod)

        // An update stays Pending until it is confirmed with the same provider and the userId the
        // update returned. The confirmation switches the active method and creates the only
        // pairing key.
        val update = manager.requestUserPaymentUpdate("card").first!!
        assertEquals(Status.Pending, update.status)
        val confirmed = manager.requestUserPaymentUpdateConfirm("card", update.userId).first!!
        assertEquals(PaymentMethod.CreditCard, manager.requestActivePaymentData().first!!.paymentMethod)
        assertEquals(confirmed.pairingId, manager.requestPairingKeys().first!!.single().pairingId)
        assertEquals("card", manager.requestPaymentAgreement(confirmed.pairingId).first!!.providerName)

        // Favouring credit card is echoed back and shows in the payment infos, which then hold two
        // entries: first inactive, then active.
        assertEquals(PaymentMethod.CreditCard, manager.postCustomerFavourPaymethod(FavourPaymethodData(PaymentMethod.CreditCard)).first!!.paymentMethod)
        val infos = manager.getCustomerPaymentInfos().first!!
        assertEquals(PaymentMethod.CreditCard, infos.favourPaymethod)
        assertEquals(listOf(Status.Inactive, Status.Active), infos.paymentInfos.map { it.status })
    }

    @Test
    fun paymentMethodAndStatusTravelAsOrdinals() {
        // Enums travel as ordinals, with CreditCard and Active both encoded as 2. Ordinals with no
        // constant, such as -1 and 99, decode to Unspecified and Undefined instead of failing.
        val json = Json.encodeToString(PaymentData.serializer(), PaymentData("card", PaymentMethod.CreditCard, null, Status.Active))
        assertEquals("""{"providerName":"card","paymentMethod":2,"status":2}""", json)
        val unknown = Json.decodeFromString(PaymentData.serializer(), """{"providerName":"x","paymentMethod":-1,"status":99}""")
        assertEquals(PaymentMethod.Unspecified, unknown.paymentMethod)
        assertEquals(Status.Undefined, unknown.status)
    }

    @Test
    fun ticketEntitlementsByUsageAndIdWithOrWithoutDocument() = runBlocking {
        val manager = loggedIn()
        // With the first argument false and no filters, both entitlements come without a document.
        // Passing true with 1 returns only the first entitlement, with its document. The id filter
        // picks the second.
        val all = manager.requestTicketEntitlement(false, null, null).first!!
        assertEquals(listOf("ent-1", "ent-2"), all.map { it.id })
        assertTrue(all.all { it.document == null })
        assertEquals("TICKET:ent-1:anna", manager.requestTicketEntitlement(true, 1, null).first!!.single().document)
        assertEquals("Day ticket", manager.requestTicketEntitlement(false, null, "ent-2").first!!.single().productName)
    }

    @Test
    fun bookingOnDemandTripsListAddDelete() = runBlocking {
        val manager = loggedIn()
        // Only trips from this instant on are listed. At first that is bod-a2 alone, then the
        // added trip ahead of it, and after the deletion bod-a2 alone again.
        val from = "2026-12-01T00:00:00Z"
        assertEquals(listOf("bod-a2"), manager.requestBookingOnDemandTrips(from).first!!.map { it.bookingId })
        val added = manager.addBookingOnDemandTrip(BookingOnDemandTrip(null, "Old town", "Zoo", DateTime.fromISO8601("2026-12-20T09:00:00Z"))).first!!
        assertEquals(listOf(added.bookingId, "bod-a2"), manager.requestBookingOnDemandTrips(from).first!!.map { it.bookingId })
        // Deletion reports success as a Boolean; an unknown id yields false together with a 404
        // error.
        assertTrue(manager.deleteBookingOnDemandTrip(added.bookingId).first)
        val unknown = manager.deleteBookingOnDemandTrip("bod-unknown")
        assertFalse(unknown.first)
        assertEquals(404, status(unknown.second))
        assertEquals(listOf("bod-a2"), manager.requestBookingOnDemandTrips(from).first!!.map { it.bookingId })
    }
}
