/*
 * Abstract data binding for the view_header layout. It holds the header TextView and a bindable
 * ContactItem, and static inflate and bind helpers create an instance through ViewDataBinding. The
 * subclass supplies setItem, which stores the item and schedules the rebind that writes its text
 * into the header.
 */
package org.linphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import org.linphone.R;
import org.linphone.newstyle.contact.ContactItem;

public abstract class ViewHeaderBinding extends ViewDataBinding {
    @NonNull
    public final TextView header;

    @Bindable
    protected ContactItem mItem;

    protected ViewHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView header) {
        super(_bindingComponent, _root, _localFieldCount);
        this.header = header;
    }

    public abstract void setItem(@Nullable ContactItem item);

    @Nullable
    public ContactItem getItem() {
        return mItem;
    }

    @NonNull
    public static ViewHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ViewHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ((ViewHeaderBinding) (ViewDataBinding.inflateInternal(inflater, R.layout.view_header, root, attachToRoot, component)));
    }

    @NonNull
    public static ViewHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the layout's root layout params are
        // not resolved against any container.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ViewHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return ((ViewHeaderBinding) (ViewDataBinding.<ViewHeaderBinding>inflateInternal(inflater, R.layout.view_header, null, false, component)));
    }

    /**
     * Binds an already inflated view_header view instead of inflating a new one.
     */
    public static ViewHeaderBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ViewHeaderBinding bind(@NonNull View view, @Nullable Object component) {
        return (ViewHeaderBinding) bind(component, view, R.layout.view_header);
    }
}
