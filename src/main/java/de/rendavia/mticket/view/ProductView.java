/*
 * Works on field views that each carry a ProductDetails.Field tag and contain the
 * tickeos_field_input EditText. setValues copies JSON values into the inputs by field key, and
 * hasErrors checks the required ones. writeValues copies the inputs back into a JSON object.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.model.product.ProductDetails;
import de.tickeos.mobile.android.R;

import java.util.List;

/**
 * The form of one product over the views ProductViewFactory inflated: fills them from a JSON
 * object, checks required fields and writes the values, with the product's identifier under
 * "product".
 */
public final class ProductView {
    private final Context context;
    /**
     * Each view must carry a ProductDetails.Field tag: key and hasErrors cast it, so another tag
     * throws ClassCastException and a missing one throws NullPointerException.
     */
    private final List<View> views;
    private final ProductDetails product;

    public ProductView(Context context, List<View> views, ProductDetails product, ProductViewHelper.ProductViewListener listener) {
        this.context = context;
        this.views = views;
        this.product = product;
    }

    private static EditText input(View view) {
        return view.findViewById(R.id.tickeos_field_input);
    }

    private static String key(View view) {
        return ((ProductDetails.Field) view.getTag()).key;
    }

    public void setValues(JsonObject values) {
        for (View view : views) {
            JsonElement value = values.get(key(view));
            // Keys absent from values, or holding JSON null, leave the input's current text. An
            // object or array value makes getAsString throw.
            if (value != null && !value.isJsonNull()) {
                input(view).setText(value.getAsString());
            }
        }
    }

    /** True when a required field is empty; with show the field displays the error. */
    public boolean hasErrors(boolean show) {
        boolean errors = false;
        for (View view : views) {
            // Whitespace-only text counts as empty here. So "  " fails a required field, even
            // though writeValues would still write it.
            if (((ProductDetails.Field) view.getTag()).required && input(view).getText().toString().trim().isEmpty()) {
                // The loop continues after the first error, so with show set every empty required
                // field gets its error, not just the first one.
                errors = true;
                if (show) {
                    input(view).setError(context.getString(R.string.field_required));
                }
            }
        }
        return errors;
    }

    /** Writes the field values into target; empty ones only with includeEmpty, present keys only with overwrite. */
    public void writeValues(JsonObject target, boolean includeEmpty, boolean overwrite) {
        // The identifier is serialized with the shared Gson. With overwrite false and a target
        // already holding product and name, both keep their old values and only absent keys are
        // added.
        if (overwrite || !target.has("product")) {
            target.add("product", GsonProvider.getGson().toJsonTree(product.getProductIdentifier()));
        }
        for (View view : views) {
            String text = input(view).getText().toString();
            // Text is written untrimmed. With includeEmpty false an empty input is skipped, but a
            // space-only one is written as is.
            if ((includeEmpty || !text.isEmpty()) && (overwrite || !target.has(key(view)))) {
                target.addProperty(key(view), text);
            }
        }
    }

    /** The text fields open no other screen, so no result concerns them. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
