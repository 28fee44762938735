/*
 * Integer string resource IDs for the picker dialog's title and its three item labels.
 */
package resourceid;

public abstract class PickerStringIds {

    public static int itemCamera = 0x7f0a0008;

    public static int itemCancel = 0x7f0a0009;

    public static int pickerTitle = 0x7f0a000a;

    public static int itemPhotoLibrary = 0x7f0a000e;

}
