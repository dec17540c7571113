/*
 * Copies one named entry out of a ZIP file to a chosen output path, opening the archive with a
 * password only when one is given and reporting every failure as false.
 */
package archive;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;

/**
 * ".dszip" is a plain ZIP: data.json (the metadata JSON) and TRAILER are stored plainly, MOVIE is
 * encrypted with the password that the payment server returns for the paid movie.
 */
public class DsZipArchive {

    /**
     * Extracts entryName to outPath, with password null for a plain entry. False, and no file,
     * when the entry is missing, the password is wrong or the archive can't be read.
     */
    public boolean extract(String zipPath, String entryName, String outPath, String password) {
        File out = new File(outPath);
        // A null password opens the ZIP with no password at all, which plain entries need;
        // try-with-resources closes the archive on every way out.
        try (ZipFile zipFile = new ZipFile(zipPath, password == null ? null : password.toCharArray())) {
            FileHeader header = zipFile.getFileHeader(entryName);
            if (header == null) {
                return false;
            }
            zipFile.extractFile(header, out.getParent(), out.getName());
            return true;
        } catch (IOException e) {
            // A failure partway through, such as a wrong password, may already have written part
            // of the output; deleting it here is what leaves no file behind.
            out.delete();
            return false;
        }
    }
}
