// The data-binding plugin would generate this interface; no processor runs here, so it is written by hand.
package androidx.databinding;

public interface DataBindingComponent {
}
