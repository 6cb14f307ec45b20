/*
 * Builds the form views of a product. For each field it inflates a labelled input into the
 * container, picks the keyboard type, enables the input unless read-only, tags the view with its
 * field and records it. getInflatedViews hands this list on for ProductView, whose lookups rely on
 * those tags.
 */
package de.rendavia.mticket.view;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.model.product.ProductDetails;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

/** Inflates one labelled input per product form field into a container; each view is tagged with its field. */
public final class ProductViewFactory {
    private final Fragment fragment;
    private final ViewGroup container;
    private final boolean readOnly;
    /**
     * This list grows with each inflateFields call and is never cleared, so a second call keeps
     * the earlier views too.
     */
    private final List<View> views = new ArrayList<>();

    public ProductViewFactory(Fragment fragment, ViewGroup container, boolean readOnly) {
        this.fragment = fragment;
        this.container = container;
        this.readOnly = readOnly;
    }

    public void inflateFields(List<ProductDetails.Field> fields) {
        // requireContext throws IllegalStateException when the fragment is not attached, so fields
        // can only be inflated while it is.
        LayoutInflater inflater = LayoutInflater.from(fragment.requireContext());
        for (ProductDetails.Field field : fields) {
            // attachToRoot false applies the container's layout parameters without adding the view
            // yet; it is added explicitly below.
            View view = inflater.inflate(R.layout.tickeos_product_field, container, false);
            ((TextView) view.findViewById(R.id.tickeos_field_label)).setText(field.label);
            EditText input = view.findViewById(R.id.tickeos_field_input);
            // Field type "number" gives a numeric keyboard and "date" a date input. Any other
            // type, or null, gives plain text.
            input.setInputType("number".equals(field.type) ? InputType.TYPE_CLASS_NUMBER
                    : "date".equals(field.type) ? InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE
                    : InputType.TYPE_CLASS_TEXT);
            input.setEnabled(!readOnly);
            // ProductView reads the field key and its required flag from this tag.
            view.setTag(field);
            container.addView(view);
            views.add(view);
        }
    }

    public List<View> getInflatedViews() {
        // Returns the live list, not a copy, so later inflateFields calls show up in it.
        return views;
    }
}
