/*
 * Keeps per-user credentials in private app storage. Each user gets a directory with a random UUID
 * name, holding the certificate as data1 and the encrypted private key as data2. The constructor
 * migrates older file layouts in two steps, then scans the directories to build a map from
 * certificate common name to directory name. Reads, adds and removals go through that map. Device
 * names are kept separately in shared preferences, under keys made from the common name.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.ContextHolder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;

/**
 * Class managing user specific data.
 * Each user is identified by the common name of its certificate.
 */
public class UserDataStore {


    /**
     * Maps common name to directory name inside the files directory. The whole map is replaced by
     * loadUsers at the end of the constructor.
     */
    private HashMap<String, String> userDirs = new HashMap<String, String>();
    private static final String logTag = CommonUtils.simpleNameOf(UserDataStore.class);

    /**
     * The instance, and with it the migration, is created the first time getInstance is called.
     * The constructor is public, so calling new also runs the migration and loadUsers.
     */
    public final static class InstanceHolder {
        static UserDataStore instance = new UserDataStore();
    }

    public final static synchronized UserDataStore getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Step one copies the legacy files public.certificate and key to data1 and data2 in the files
     * directory. Step two moves data1 and data2 into a new user directory. Each step catches and
     * logs its own exceptions, so a failure in either step does not stop the constructor from
     * reaching loadUsers.
     */
    public UserDataStore() {
        super();

        // Migration of primary/secondary data / single/multi user
        try {
            File filesDir = ContextHolder.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);
            File legacyCertificateFile = new File(filesDir, "public.certificate");
            File legacyKeyFile = new File(filesDir, "key");
            NativeLogger.LOG.appendWithThread(logTag).appendText("Data migration for ").appendText(legacyCertificateFile.getName())
                    .appendPlaceholder(675).appendBoolean(legacyCertificateFile.exists()).newLine();
            NativeLogger.LOG.appendWithThread(logTag).appendText("Data migration for ").appendText(legacyKeyFile.getName())
                    .appendPlaceholder(676).appendBoolean(legacyKeyFile.exists()).newLine();
            // If either copy throws, the catch skips the deletions below, so both legacy files
            // stay in place and are copied again on the next start.
            if (legacyCertificateFile.exists()) {
                byte[] data = FileStorage.readFromDir(ContextHolder.INSTANCE.getContext(), "files",
                        "public.certificate");
                FileStorage.writeToDir(ContextHolder.INSTANCE.getContext(), "files", "data1", data);
            }
            if (legacyKeyFile.exists()) {
                byte[] data = FileStorage.readFromDir(ContextHolder.INSTANCE.getContext(), "files", "key");
                FileStorage.writeToDir(ContextHolder.INSTANCE.getContext(), "files", "data2", data);
            }
            // Each legacy file is deleted once copied, so it is not copied again on the next start.
            if (legacyCertificateFile.exists()) {
                legacyCertificateFile.delete();
            }
            if (legacyKeyFile.exists()) {
                legacyKeyFile.delete();
            }
        } catch (Exception e) {
            NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(677).appendThrowable(e).newLine();
        }
        File filesDir = ContextHolder.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);
        File primaryFile = new File(filesDir, "data1");
        File secondaryFile = new File(filesDir, "data2");
        // Both files go into one new directory. Each top-level file is deleted right after its
        // copy is written, so a failure on data2 leaves data1 already moved.
        if (primaryFile.exists() || secondaryFile.exists()) {
            try {
                File singleUserDir = createUserDirectory();
                NativeLogger.LOG.appendWithThread(logTag).appendText("Data migration for SingleUser: ")
                        .appendText(singleUserDir.getPath()).newLine();
                if (primaryFile.exists()) {
                    byte[] data = FileStorage.readFromDir(ContextHolder.INSTANCE.getContext(), "files",
                            "data1");
                    FileStorage.writeFile(singleUserDir, "data1", data);
                    primaryFile.delete();
                }
                if (secondaryFile.exists()) {
                    byte[] data = FileStorage.readFromDir(ContextHolder.INSTANCE.getContext(), "files",
                            "data2");
                    FileStorage.writeFile(singleUserDir, "data2", data);
                    secondaryFile.delete();
                }
            } catch (Exception e) {
                NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(678).appendThrowable(e).newLine();
            }
        } else {
            NativeLogger.LOG.appendWithThread(logTag).appendText("Data migration for SingleUser: false").newLine();
        }
        // Runs after migration so the migrated directory is included in the map.
        userDirs = loadUsers();
    }

    /**
     * Read the certificate (file data1).
     *
     * @return data read from flash memory.
     * @throws FileNotFoundException if no data was written so far
     * @throws IOException read error
     */
    public final byte[] readCertificate(String commonName) throws FileNotFoundException, IOException {
        // An unknown common name fails with FileNotFoundException before any file is read.
        String dirName = userDirs.get(commonName);
        if (dirName == null) {
            throw new FileNotFoundException("invalid user");
        }
        File filesDir = ContextHolder.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);
        File dir = new File(filesDir, dirName);
        byte[] data = FileStorage.readFile(dir, "data1");
        NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(666).appendInt(data.length).appendPlaceholder(667)
                .appendText(dir.getName()).appendPlaceholder(668).appendText("data1").newLine();
        return data;
    }


    /**
     * Read the encrypted private key (file data2).
     * @return data read from flash memory.
     * @throws FileNotFoundException if no data was written so far
     * @throws IOException read error
     */
    public final byte[] readEncryptedPrivateKey(String commonName) throws FileNotFoundException, IOException {
        // Same lookup as readCertificate. The returned bytes are data2 exactly as addUser wrote
        // it, still encrypted with the device key.
        String dirName = userDirs.get(commonName);
        if (dirName == null) {
            throw new FileNotFoundException("invalid user");
        }
        File filesDir = ContextHolder.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);
        File dir = new File(filesDir, dirName);
        byte[] data = FileStorage.readFile(dir, "data2");
        NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(669).appendInt(data.length).appendPlaceholder(670)
                .appendText(dir.getName()).appendPlaceholder(671).appendText("data2").newLine();
        return data;
    }


    /**
     * Stores the certificate as data1 and the encrypted private key as data2 in a new directory.
     * An existing entry for the same common name is replaced, and its old directory deleted.
     */
    public final void addUser(final byte[] deviceCertificate, final KeyPair keyPair, final byte[] deviceKey)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        // The certificate is parsed before any directory is created, so an unparseable certificate
        // leaves nothing on disk.
        final String commonName = getUserName(deviceCertificate);
        // A fresh directory is made even for a known user. The map switches to it only after both
        // files are written, so the old entry stays readable until then.
        final File dir = createUserDirectory();
        FileStorage.writeFile(dir, "data1", deviceCertificate);
        final byte[] encodedPrivateKey = keyPair.getPrivate().getEncoded();
        // The private key is encrypted with deviceKey before it is written.
        final byte[] encryptedPrivateKey = CertificateUtils.encrypt(deviceKey, CertificateUtils.PRIVATE_KEY_ALGORITHM, encodedPrivateKey);
        FileStorage.writeFile(dir, "data2", encryptedPrivateKey);
        // put returns the previous directory name. That directory is deleted only after the map
        // points at the new one.
        final String oldDir = userDirs.put(commonName, dir.getName());
        if (oldDir != null) {
            deleteUserFiles(oldDir);
        }
    }


    /**
     * Deletes data1, then data2, then the directory itself, logging each result instead of
     * throwing. File.delete removes only empty directories, so any other file left inside keeps
     * the directory in place.
     */
    private static void deleteUserFiles(final String dirName) {
        File filesDir = ContextHolder.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);
        File dir = new File(filesDir, dirName);
        File file = new File(dir, "data1");
        boolean certificateDeleted = file.delete();
        NativeLogger.LOG.appendWithThread(logTag).appendText(file.getAbsolutePath()).appendPlaceholder(672)
                .appendBoolean(certificateDeleted).newLine();

        file = new File(dir, "data2");
        boolean keyDeleted = file.delete();
        NativeLogger.LOG.appendWithThread(logTag).appendText(file.getName()).appendPlaceholder(673)
                .appendBoolean(keyDeleted).newLine();

        boolean dirDeleted = dir.delete();
        NativeLogger.LOG.appendWithThread(logTag).appendText(dir.getName()).appendPlaceholder(674)
                .appendBoolean(dirDeleted).newLine();
    }


    /**
     * If the user name is null, all user are deleted
     *
     * @param commonName the user's name to delete
     *
     * @throws CommException User not exists
     */
    public final void removeUser(final String commonName) throws CommException {
        // Removing one user deletes its files, its map entry and its stored device name. A null
        // name does the same for every entry before clearing the map, so no directory or device
        // name is left behind.
        if (commonName != null) {// delete a single user
            // Check if the user exists
            if (userDirs.get(commonName) == null) {
                throw new CommException(ComponentId.SDK_API_MODEL,
                        SdkApiErrorCode.DEACTIVATE_USERID_NOT_EXISTS.getCode());
            }
            deleteUserFiles(userDirs.get(commonName));
            userDirs.remove(commonName);
            removeDeviceName(commonName);
        } else {// delete all user
            Iterator<Map.Entry<String, String>> iterator = userDirs.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                deleteUserFiles(entry.getValue());
                removeDeviceName(entry.getKey());
            }
            userDirs.clear();
        }
    }


    /**
     * Used by loadUsers so that plain files in the files directory, such as leftover data1 or
     * data2, are not taken as users.
     */
    static final class DirectoryFilter implements FileFilter {
        public final boolean accept(final File pathname) {
            return pathname.isDirectory();
        }
    }

    /**
     * Draws random UUID names until one is unused, then creates that directory. If mkdir returns
     * false, an IOException naming the directory is thrown.
     */
    private static File createUserDirectory() throws IOException {
        String subDirName = UUID.randomUUID().toString();
        File filesDir = ContextHolder.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);
        File dir = new File(filesDir, subDirName);
        while (dir.exists()) {
            subDirName = UUID.randomUUID().toString();
            dir = new File(filesDir, subDirName);
        }
        if (!dir.mkdir()) {
            throw new IOException("Cannot create " + dir.getName());
        }
        return dir;
    }


    /**
     * Calculate the username on the certificate.
     *
     * @param deviceCertificate the certificate from which to calculate the username
     *
     * @return the common name on the certificate
     *
     * @throws IOException De/Encoding of certificate failed 
     * @throws CertificateException  De/Encoding of certificate failed 
     */
    public static String getUserName(final byte[] deviceCertificate) throws IOException, CertificateException {
        // Returns the subject's first common name, which is the same key the map and the
        // device-name preferences use.
        final X509Certificate certificate = CertificateUtils.parseCertificate(deviceCertificate);
        return getCommonName(certificate);
    }


    /**
     * IETFUtils.valueToString returns the CN value with special characters backslash-escaped, and
     * the replacements undo those escapes; for example a\,b becomes a,b. The double backslash is
     * replaced last, so an escaped backslash followed by a comma ends as a backslash and a comma
     * rather than as a bare comma.
     */
    private static String getCommonName(final X509Certificate certificate) {
        final X500Principal subjectPrincipal = certificate.getSubjectX500Principal();
        final X500Name subject = new X500Name(subjectPrincipal.getName());
        String userName = IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
        if (userName == null) {
            return null;
        }
        userName = userName.replace("\\=", "=");
        userName = userName.replace("\\+", "+");
        userName = userName.replace("\\<", "<");
        userName = userName.replace("\\>", ">");
        userName = userName.replace("\\#", "#");
        userName = userName.replace("\\;", ";");
        userName = userName.replace("\\,", ",");
        userName = userName.replace("\\\\", "\\");
        return userName;
    }


    /**
     * Each subdirectory counts as a user if its data1 parses as a certificate. A directory whose
     * read throws FileNotFoundException is skipped silently. Other read or parse errors are logged
     * and the directory is skipped. If two directories carry the same common name, the later one
     * in listFiles order, which is unspecified, wins.
     */
    private static HashMap<String, String> loadUsers() {
        File filesDir = ContextHolder.INSTANCE.getContext().getDir("files", Context.MODE_PRIVATE);
        File[] dirs = filesDir.listFiles(new DirectoryFilter());
        final HashMap<String, String> result = new HashMap<String, String>();
        for (File dir : dirs) {
            try {
                byte[] data = FileStorage.readFile(dir, "data1");
                String commonName = getCommonName(CertificateUtils.parseCertificate(data));
                result.put(commonName, dir.getName());
            } catch (FileNotFoundException e) {
                // no primary data -> not valid user
            } catch (IOException e) {
                NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(679).appendText(dir.getName())
                        .appendThrowable(e).newLine();
            } catch (CertificateException e) {
                NativeLogger.LOG.appendWithThread(logTag).appendPlaceholder(680).appendText(dir.getName())
                        .appendThrowable(e).newLine();
            }
        }
        return result;
    }


    /**
     * Lists a copy of the user names.
     *
     * @return The user names.
     */
    public final List<String> listUsers() {
        return new LinkedList<String>(userDirs.keySet());
    }


    /**
     * The key is "DEVICE_NAME" followed by the certificate's common name, so a common name X gives
     * "DEVICE_NAMEX". getDeviceName and removeDeviceName build the same key from the name, and
     * commit writes synchronously.
     */
    public static void storeDeviceName(String deviceName, X509Certificate certificate) throws CertificateException, IOException {

        SharedPreferences settings = ContextHolder.INSTANCE.getContext()
                .getSharedPreferences("AstSdkDataStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("DEVICE_NAME" + getCommonName(certificate), deviceName);
        // Commit the edits!
        editor.commit();
    }

    /**
     * Returns "" when no name is stored. A non-string value under the key makes getString throw
     * ClassCastException, which is turned into a CommException for the given component.
     */
    public static String getDeviceName(ComponentId component, String commonName) throws CommException {

        SharedPreferences settings = ContextHolder.INSTANCE.getContext()
                .getSharedPreferences("AstSdkDataStorage", Context.MODE_PRIVATE);

        try {
            return settings.getString("DEVICE_NAME" + commonName, "");

        } catch (ClassCastException e) {
            throw new CommException(component,
                    AppModelErrorCode.ERROR_DEVICE_NAME_WRONG_PREFERENCE_TYPE.getCode());
        }
    }

    /**
     * Called by removeUser for each removed user, so a stored device name does not outlive its
     * user.
     */
    private static void removeDeviceName(String commonName) {

        SharedPreferences settings = ContextHolder.INSTANCE.getContext()
                .getSharedPreferences("AstSdkDataStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("DEVICE_NAME" + commonName);
        // Commit the edits!
        editor.commit();
    }

}
