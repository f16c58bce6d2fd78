// Stand-in for the Flutter engine (the host program is not available here), so that the project's code runs.
// The obfuscated holder (class u1.c, named c_2 by the decompiler) of the two error codes MainActivity sends
// back for the export-folder request. The values are plain own ones.
package u1;

public class c_2
{
    /**
     * The folder picker answered RESULT_OK without a folder.
     */
    public static String i = "NO_FOLDER_SELECTED";

    /**
     * The folder picker was cancelled (result code not RESULT_OK).
     */
    public static String h = "FOLDER_SELECTION_CANCELED";
}
