package android.databinding;

/**
 * What the Android build generates beside the bindings: the app's minimum SDK, which
 * ViewDataBinding reads when it starts. No binding is created by layout id here.
 */
class DataBinderMapper {

    /**
     * Kept equal to the app's minimum SDK; 16 is Android 4.1.
     */
    static final int TARGET_MIN_SDK = 16;
}
