/*
 * Runs the personalization manager through a whole session against a local backend: sign-in,
 * profile, payment, entitlements, an on-demand trip, token refresh and logout, printing each
 * answer. Every manager that keeps login state shares one PersistentManager, so the token stored
 * by login is what the later requests, the refresh and the logout work on.
 */
package net.belteria.personalization

import kotlinx.coroutines.runBlocking
import net.belteria.personalization.data.BookingOnDemandTrip
import net.belteria.personalization.data.MainRequestParameters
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
import net.belteria.common.util.DateTime
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Example of the personalization library against its backend stand-in (README: start commands). */
@RunWith(RobolectricTestRunner::class)
class PersonalizationExample {
    @Test
    fun run() = runBlocking {
        // use closes the backend when the block ends, even if a call throws.
        PersonalizationBackendStandIn().use { backend ->
            val persistent = PersistentManager(RuntimeEnvironment.getApplication())
            val manager = PersonalizationManagerImpl(LoginManager(persistent), persistent, TokenRefreshmentManager(persistent),
                PaymentManager(), EntitlementManager(), UserProfileManager(), BookingOnDemandTripsManager(), CustomerRepository())
            // The same client and redirect URI are given to the browser login below, so the code
            // it returns belongs to these parameters.
            val parameters = MainRequestParameters(backend.baseUrl, "belteria-app", "belteria://login")
            manager.setMainRequestParameters(parameters)
            println("backend stand-in at ${backend.baseUrl}")

            // Performs the user's browser login and yields an authorization code and its verifier,
            // which login exchanges for a session.
            val (code, verifier) = UserBrowser.authorize(backend.baseUrl, parameters.client, parameters.redirectUri, "anna", "secret-anna")
            println("login: ${manager.login(code, verifier)}")
            println("login status: ${manager.getLoginStatus()}")
            println("profile: ${manager.requestUserProfile()}")
            println("payment providers: ${manager.requestUserPaymentProvider()}")
            println("active payment: ${manager.requestActivePaymentData()}")
            println("entitlements: ${manager.requestTicketEntitlement(false, null, null)}")
            // The trip starts 86,400,000 ms, that is 24 hours, after the current time, so it lies
            // in the future.
            val trip = BookingOnDemandTrip(null, "Main station", "Zoo", DateTime(System.currentTimeMillis() + 86_400_000))
            println("trip added: ${manager.addBookingOnDemandTrip(trip)}")
            println("trips from now: ${manager.requestBookingOnDemandTrips(DateTime().toISO8601())}")
            println("refreshed: ${manager.refreshToken()}")
            manager.logout()
            println("after logout: ${manager.getLoginStatus()}")
        }
    }
}
