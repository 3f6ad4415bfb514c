package hftl.FaceLenses.fileDirectory;

import android.util.Log;

import java.io.File;

public final class FolderNameFactory {


    /**
     * Default folder name.
     */
    private static final String APP_ALBUM_NAME = "FaceLenses";

    /**
     * Gets the file storage directory for the application.
     * @param parentFile The parent directory of the album directory.
     * @param ERROR_TAG corresponding tag to appear in log
     * @return The file storage directory for the application, or null if it could not be created.
     */
    public static File getAppAlbumStorageDir(File parentFile, String ERROR_TAG) {

        // The folder name is fixed, so repeated calls with the same parent resolve to the same
        // directory.
        File albumDirectory = new File(parentFile, APP_ALBUM_NAME);
        /*Creates the directory for folder if it does not already
         * exist and logs it.*/
        if (!albumDirectory.exists()){
            // mkdirs also creates any missing parent directories; when it fails the method returns
            // null, so callers must check for null before using the result.
            if (!albumDirectory.mkdirs()){
                Log.e(ERROR_TAG, "Album Directory '" + albumDirectory.getAbsolutePath() +
                        "' could not be created");
                return null;
            }
            else {
                Log.d(ERROR_TAG, "Album directory created '" +
                        albumDirectory.getAbsolutePath() + "'");
            }
        }
        return albumDirectory;
    }



}
