/*
 * Integer resource IDs for the dialog theme and button text style.
 */
package resourceid;

public abstract class DialogStyleIds {

    public static int buttonTextStyle = 0x7f0b0000;

    public static int dialogTheme = 0x7f0b0001;

}
