/* Stand-in for the EasyImage picker library (see EasyImage): where a picked file came from. */
package pl.aprilapps.easyphotopicker;

public enum MediaSource {
    CHOOSER
}
