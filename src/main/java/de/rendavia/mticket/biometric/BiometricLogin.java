/*
 * Wraps the AndroidX biometric prompt for a purchase confirmation login fragment. The constructor
 * prepares the manager, a prompt tied to that fragment and a prompt description. Callers can check
 * isBiometricAvailable before startAuthentication, and a successful scan is reported back to the
 * fragment through the inner callback.
 */
package de.rendavia.mticket.biometric;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import de.rendavia.mticket.fragment.login.purchase.PurchaseConfirmationLoginFragment;
import de.tickeos.mobile.android.R;

/*
 * The class implements methods for biometric login with fingerprint.
 */
public final class BiometricLogin {

    private BiometricManager             biometricManager   = null;
    private BiometricPrompt              biometricPrompt    = null;
    private BiometricPrompt.PromptInfo.Builder promptInfoBuilder = null;
    private PurchaseConfirmationLoginFragment loginFragment;

    public BiometricLogin(final Context context, PurchaseConfirmationLoginFragment loginFragment) {
        biometricManager = BiometricManager.from(context);
        this.loginFragment = loginFragment;
        // The main-thread executor delivers the callback results on the UI thread, where the
        // fragment methods are called.
        biometricPrompt = new BiometricPrompt(this.loginFragment, ContextCompat.getMainExecutor(context), new AuthCallback());
        promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptInfoBuilder.setTitle(context.getString(R.string.tickeos_msg_fingerprint));
        // AndroidX requires negative button text when device credentials are not allowed, or
        // building the prompt info fails.
        promptInfoBuilder.setNegativeButtonText(context.getString(R.string.dialog_cancel));
    }

    /**
     * Checks whether biometric authentication can be performed with current config.
     *
     * @return true, if device supports biometric authentication i.e fingerprint
     */
    public boolean isBiometricAvailable() {
        // Any other status, such as missing hardware or no enrolled biometrics, yields false.
        return (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS);
    }

    /**
     * Starts Biometric prompt.
     */
    public void startAuthentication() {
        if (biometricPrompt != null) {
            biometricPrompt.authenticate(promptInfoBuilder.build());
        } else {
            throw new RuntimeException("Biometric Prompt not initialised. Call buildBiometricPrompt() first");
        }
    }

    /**
     * Authentication callbacks
     */
    private final class AuthCallback extends BiometricPrompt.AuthenticationCallback {
        @Override
        public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // The phase is marked completed before the success handler runs; error and failure
            // callbacks keep the base class behaviour.
            loginFragment.setPhaseCompleted();
            loginFragment.onLoginSuccessfull(false);
        }
    }

}
