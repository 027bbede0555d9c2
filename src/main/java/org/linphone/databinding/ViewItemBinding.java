/*
 * Abstract data binding for the view_item layout. It exposes the contact image, name text, star
 * icon and root LinearLayout, plus a bindable ContactItem. Static inflate and bind helpers create
 * instances through ViewDataBinding for R.layout.view_item. The subclass supplies setItem, which
 * stores the item and triggers the rebind that shows the contact's name.
 */
package org.linphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import org.linphone.R;
import org.linphone.newstyle.contact.ContactItem;
import org.linphone.newstyle.util.MaskImageView;

public abstract class ViewItemBinding extends ViewDataBinding {
    @NonNull
    public final MaskImageView contactItemImage;

    @NonNull
    public final TextView contactItemName;

    @NonNull
    public final ImageView contactItemStar;

    /**
     * The layout's root LinearLayout, passed in by the subclass.
     */
    @NonNull
    public final LinearLayout rootView;

    @Bindable
    protected ContactItem mItem;

    /**
     * The subclass passes the views in this order: image, name, star, root.
     */
    protected ViewItemBinding(Object _bindingComponent, View _root, int _localFieldCount, MaskImageView contactItemImage, TextView contactItemName, ImageView contactItemStar, LinearLayout rootView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contactItemImage = contactItemImage;
        this.contactItemName = contactItemName;
        this.contactItemStar = contactItemStar;
        this.rootView = rootView;
    }

    public abstract void setItem(@Nullable ContactItem item);

    @Nullable
    public ContactItem getItem() {
        return mItem;
    }

    @NonNull
    public static ViewItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component; the deprecated overload accepts an explicit one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ViewItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ((ViewItemBinding) (ViewDataBinding.inflateInternal(inflater, R.layout.view_item, root, attachToRoot, component)));
    }

    @NonNull
    public static ViewItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and does not attach the result, leaving the caller to add it to
        // a container.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ViewItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ((ViewItemBinding) (ViewDataBinding.<ViewItemBinding>inflateInternal(inflater, R.layout.view_item, null, false, component)));
    }

    /**
     * Wraps an existing view_item view rather than inflating a new one.
     */
    public static ViewItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ViewItemBinding bind(@NonNull View view, @Nullable Object component) {
        return (ViewItemBinding) bind(component, view, R.layout.view_item);
    }
}
