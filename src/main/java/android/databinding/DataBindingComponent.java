package android.databinding;

/**
 * What the Android build generates for an app whose layouts use no binding adapters: an empty
 * component interface.
 */
public interface DataBindingComponent {
}
