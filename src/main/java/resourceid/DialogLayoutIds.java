/*
 * Integer resource ID for the dialog's custom title layout.
 */
package resourceid;

public abstract class DialogLayoutIds {

    public static int customTitleLayout = 0x7f080001;

}
