/*
 * Writes a ContactItem's text into the header TextView of view_header. Dirty bits record what
 * changed: bit 1 means the item was set, and bit 2 means everything was invalidated. setItem and
 * invalidateAll set these bits and request a rebind. executeBindings then takes the bits under a
 * lock and updates the header when either bit is set.
 */
package org.linphone.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import org.linphone.newstyle.contact.ContactItem;

public class ViewHeaderBindingImpl extends ViewHeaderBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    private final RelativeLayout mboundView0;
    /**
     * Starting with every bit set makes hasPendingBindings report true even before the constructor
     * calls invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public ViewHeaderBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills two slots: 0 is the root RelativeLayout and 1 is the header TextView.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private ViewHeaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, ((TextView) (bindings[1])));
        // Clears the binding tags the layout carried so they are not taken as real view tags.
        this.header.setTag(null);
        this.mboundView0 = ((RelativeLayout) (bindings[0]));
        this.mboundView0.setTag(null);
        setRootTag(root);

        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the flags with bit 2 alone; the mask 0x3 used in executeBindings still
            // selects it.
            mDirtyFlags = 2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0)
                return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean handled = true;
        // Only variable id 1, the item, is handled; any other id returns false so the caller knows
        // it was not applied.
        if (1 == variableId) {
            setItem(((ContactItem) (variable)));
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void setItem(@Nullable ContactItem Item) {
        this.mItem = Item;
        synchronized (this) {
            // OR keeps any pending bit 2; for example flags of 2 become 3.
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The item is a plain field with no observable properties to watch, so there is nothing to
        // react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared under the lock, so a setItem that runs during binding sets
        // fresh bits and schedules another pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ContactItem iItem = mItem;
        java.lang.String iItemText = null;

        if ((dirtyFlags & 0x3L) != 0) {

            // A null item leaves the text null, and null is what gets passed to the header.
            if (iItem != null) {

                iItemText = iItem.text;
            }
        }

        if ((dirtyFlags & 0x3L) != 0) {

            TextViewBindingAdapter.setText(this.header, iItemText);
        }
    }
}
