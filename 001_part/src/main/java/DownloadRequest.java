import java.util.Enumeration;
import java.util.Vector;

/**
 * The download's link to the user (also called DownloadCallback): SceneController.createBrowserTool fills it with
 * the device (stats), the MIDlet (media) and sets it active, and DownloadManager asks it for the folder when the
 * location mode is "user".
 */
public final class DownloadRequest extends MediaBase {

    /**
     * Lets the user pick a root of the file system in RichMedia's choice list.
     *
     * @return the folder, without "file:///" and ending in "/", or null if the user cancels.
     */
    public final String getPath() {
        if (!active) return null;

        Vector roots = new Vector();
        Enumeration e = FileSystemHelper.getInstance().listDirectory("/");
        while (e != null && e.hasMoreElements()) {
            roots.addElement(e.nextElement());
        }
        int[] ids = new int[roots.size()];
        String[] labels = new String[roots.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
            labels[i] = (String) roots.elementAt(i);
        }
        try {
            int[] found = media.showChoiceList("select folder", ids, labels, new int[] { 0, 1 });
            if (found[1] != 0 || found[0] < 0 || ids.length == 0) return null;
            return labels[found[0]];
        } finally {
            media.setCanvasCurrent(true);
        }
    }
}
