package de.rendavia.mticket.fragment.seasonticketmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.JsonObject;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosBaseFragment;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.ErrorDialogHelper;
import de.rendavia.mticket.model.product.ProductEntry;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageValidatorException;
import de.rendavia.mticket.model.seasonticket.SeasonTicketConfig;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.view.ProductViewFactory;
import de.rendavia.mticket.view.ProductView;
import de.tickeos.mobile.android.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Form for creating, editing or deleting one season-ticket configuration kept in customer storage
 * under "season_ticket" and keyed by guid. The arguments supply the product whose fields build the
 * form, an optional stored config that switches on edit mode (prefill and delete), and an optional
 * guid; without a guid a new random one is made. Saving writes the form values as a JSON string; a
 * 404 rejection retries through the map form of the save call. Both save and delete end, on
 * success, by popping back to SeasonTicketManagementFragment.
 */
public class StorableProductFragment extends TickeosBaseFragment implements View.OnClickListener {
    public static final String ARG_GUID = StorableProductFragment.class.getName() + ".ARG_GUID";
    public static final String ARG_PRODUCT = StorableProductFragment.class.getName() + ".ARG_PRODUCT";
    public static final String ARG_SEASON_TICKET_CONFIG = StorableProductFragment.class.getName() + ".ARG_SEASON_TICKET_CONFIG";
    /**
     * Kept across view recreation, so onCreateView returns the same form with the values already
     * typed in.
     */
    private View rootView;
    private ProductEntry product;
    private SeasonTicketConfig seasonTicketConfig;
    private ProductView productView;
    /**
     * Makes sure the stored values are written into the form only on the first start.
     */
    private boolean storedValuesShown;
    /**
     * Storage key for this entry, used by the first save, the 404 retry and the delete.
     */
    String guid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Without an arguments bundle nothing is set, not even the guid.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_PRODUCT)) {
                this.product = getArguments().getParcelable(ARG_PRODUCT);
            }
            if (getArguments().containsKey(ARG_SEASON_TICKET_CONFIG)) {
                this.seasonTicketConfig = getArguments().getParcelable(ARG_SEASON_TICKET_CONFIG);
            }
            if (getArguments().containsKey(ARG_GUID)) {
                this.guid = getArguments().getString(ARG_GUID);
            } else {
                // A fresh random guid means the save creates a new entry instead of overwriting
                // one.
                this.guid = UUID.randomUUID().toString();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_storableproduct, container, false);
            ViewGroup productArea = this.rootView.findViewById(R.id.tickeos_product_inflation_area);
            // productView is built only when a product was passed, and stays null otherwise.
            if (this.product != null) {
                ProductViewFactory factory = new ProductViewFactory(this, productArea, false);
                factory.inflateFields(this.product.getFields());
                this.productView = new ProductView(getContext(), factory.getInflatedViews(), this.product, null);
            }
        }
        return this.rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go to the form first and then to the base class.
        if (this.productView != null) {
            this.productView.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setTitle(R.string.headline_season_ticket_management);
        getNavigationController().setActionButton(getString(R.string.button_save), this);
        getNavigationController().apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set only when editing. The config is serialized to a JSON tree and fed into the form.
        // This runs on the first start only, so edits survive a return to this screen.
        if (this.seasonTicketConfig != null && !this.storedValuesShown) {
            JsonObject stored = (JsonObject) GsonProvider.getGson().toJsonTree(this.seasonTicketConfig);
            this.productView.setValues(stored);
            this.storedValuesShown = true;
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }
        // Only the navigation action button saves, and only when a context exists and the form
        // reports no errors.
        if (v.getId() == R.id.tickeos_navigation_button && getContext() != null && !this.productView.hasErrors(true) && !this.productView.hasErrors(true)) {
            final Context context = getContext();
            final JsonObject productData = new JsonObject();
            this.productView.writeValues(productData, false, false);
            try {
                // The form values as a JSON string, which is the value stored under guid.
                String value = GsonProvider.getGson().toJson(productData);
                SaveStorageCallback saveStorageCallback = new SaveStorageCallback() {
                    @Override
                    public final void onRejected(Object rejectedItem, HttpResponseStatus status, String message) {
                        // The rejected item is used only in the final log line.
                        StorageItem item = (StorageItem) rejectedItem;
                        // Any status other than 404 shows a status error dialog; without a status
                        // a non-empty message is shown, and otherwise the rejection is only
                        // logged.
                        if (status != null) {
                            // entry not found on the server: save it again as a new map entry
                            if (status.getStatusCode() == 404) {
                                // A one-entry map holding guid and the same JSON, sent through the
                                // map version of the save call.
                                Map<String, String> items = new HashMap<>(1);
                                items.put(StorableProductFragment.this.guid, GsonProvider.getGson().toJson(productData));
                                try {
                                    TickeosLibrary.saveIntoCustomerStorage(context, "season_ticket", items, new SaveStorageCallback() {
                                        @Override
                                        public final void onRejected(Object response, HttpResponseStatus retryStatus, String retryMessage) {
                                            LogCat.v("StorableProductFragment", "status=" + retryStatus + " message=" + retryMessage);
                                            if (retryStatus != null) {
                                                ErrorDialogHelper.buildErrorDialog(StorableProductFragment.this.getContext(), retryStatus).create().show();
                                            } else if (retryMessage != null && !retryMessage.isEmpty()) {
                                                ErrorDialogHelper.showError(StorableProductFragment.this.getContext(), retryMessage);
                                            } else {
                                                LogCat.e("StorableProductFragment", "onRejected response=" + response + " status=" + retryStatus + " message=" + retryMessage);
                                            }
                                        }

                                        @Override
                                        public final void onSaved() {
                                            Toast.makeText(StorableProductFragment.this.getContext(), StorableProductFragment.this.getString(R.string.tickeos_successfully_saved), Toast.LENGTH_LONG).show();
                                            StorableProductFragment.this.getEosFragmentManager().popBackStackTo("SeasonTicketManagementFragment");
                                        }
                                    });
                                    // Returning skips the generic status dialog below, both after
                                    // starting the retry and after a validation error.
                                    return;
                                } catch (StorageValidatorException e) {
                                    LogCat.stackTrace("StorableProductFragment", e);
                                    ErrorDialogHelper.showError(context, e.getMessage());
                                    return;
                                }
                            }
                            ErrorDialogHelper.buildErrorDialog(StorableProductFragment.this.getContext(), status).create().show();
                        } else if (message != null && !message.isEmpty()) {
                            ErrorDialogHelper.showError(StorableProductFragment.this.getContext(), message);
                        } else {
                            LogCat.e("StorableProductFragment", "onRejected response=" + item + " status=" + status + " message=" + message);
                        }
                    }

                    @Override
                    public final void onSaved() {
                        Toast.makeText(StorableProductFragment.this.getContext(), StorableProductFragment.this.getString(R.string.tickeos_successfully_saved), Toast.LENGTH_LONG).show();
                        StorableProductFragment.this.getEosFragmentManager().popBackStackTo("SeasonTicketManagementFragment");
                    }
                };
                // The single-key save may throw StorageValidatorException right away, before the
                // callback is used.
                TickeosLibrary.saveIntoCustomerStorage(context, "season_ticket", this.guid, value, saveStorageCallback);
            } catch (StorageValidatorException e) {
                // A validation failure is logged and shown, and the screen stays open.
                LogCat.stackTrace("StorableProductFragment", e);
                ErrorDialogHelper.showError(context, e.getMessage());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.storableproduct, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Delete is offered only in edit mode, when a stored config was passed.
        MenuItem item = menu.findItem(R.id.action_delete);
        if (item != null) {
            item.setVisible(this.seasonTicketConfig != null);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            if (getContext() != null) {
                final Context context = getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The confirmation names the config being deleted.
                builder.setMessage(String.format(getString(R.string.tickeos_seasonticket_confirm_delete_message), this.seasonTicketConfig.getName()));
                builder.setPositiveButton(getString(R.string.dialog_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        StorableProductFragment.this.deleteStoredProduct(context, dialogInterface, i);
                    }
                });
                builder.setNegativeButton(getString(R.string.dialog_cancel), null);
                builder.create().show();
                // True marks the item as handled; false means there was no context to show the
                // dialog.
                return true;
            }
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deleteStoredProduct(final Context context, final DialogInterface dialogInterface, final int which) {
        // Removes the entry stored under guid after the user confirms.
        TickeosLibrary.deleteFromCustomerStorage(context, "season_ticket", this.guid, new DeleteStorageCallback() {
            @Override
            public final void onDeleted(int count) {
                // Only a count of exactly one toasts and pops back; any other count, zero
                // included, leaves the screen open without feedback.
                if (count == 1) {
                    Toast.makeText(StorableProductFragment.this.getContext(), StorableProductFragment.this.getString(R.string.tickeos_successfully_deleted), Toast.LENGTH_LONG).show();
                    StorableProductFragment.this.getEosFragmentManager().popBackStackTo("SeasonTicketManagementFragment");
                }
            }

            @Override
            public final void onError(HttpResponseStatus status) {
                // Server errors are shown as a status dialog, and the screen stays open.
                ErrorDialogHelper.buildErrorDialog(StorableProductFragment.this.getContext(), status).create().show();
            }
        });
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
