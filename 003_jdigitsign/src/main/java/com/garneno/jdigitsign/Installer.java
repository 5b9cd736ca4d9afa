/*
 * Copies native library files bundled under the jar's res folder into the user's home directory.
 * installLibraries runs a PlatformLibraryInstaller through AccessController.doPrivileged and
 * returns its Integer result as an int. installFile copies a single resource; it is
 * package-visible, as are the two lists of file names.
 */
package com.garneno.jdigitsign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.AccessController;

public class Installer
{

  /**
   * Resource names for the Windows .dll libraries and their companion files; dylibFiles below
   * holds the macOS .dylib counterparts.
   */
  static String[] dllFiles = new String[]
  { "bit4xpki.dll", "bit4xpki.dll.conf", "hidscard.dll", "sc-multiALL.dll", "sc-multiALL.dll.exe.hid.dll", "sc-multiALL.dll.hid.dll" };

  static String[] dylibFiles = new String[]
  { "libbit4xpki.dylib", "libbit4xpki.dylib.conf", "libsmmulti.dylib", "libsmmulti.dylib.hid.dylib", "libsmmulti.dylib.hid.dylib.svc" };

  public static int installLibraries()
  {
    System.out.println("intallLibraries");
    return ((Integer) AccessController.doPrivileged(new PlatformLibraryInstaller())).intValue();
  }

  /**
   * Copies a bundled resource into the user's home directory unless it is already there.
   */
  static void installFile(String folder, String fileName)
  {
    System.out.println("installFile: " + fileName);
    File file;
    try
    {
      System.out.println(System.getProperty("user.home"));
      // Only the bare file name forms the target path, so folder chooses the source resource but
      // not the destination.
      String targetPath = System.getProperty("user.home") + File.separator + fileName;
      file = new File(targetPath);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      return;
    }
    // An existing file is never overwritten, even if it differs from the bundled copy.
    if (!file.exists())
    {
      try
      {
        // folder is joined directly to the file name, so it must be empty or end with a slash.
        String resourcePath = "/com/garneno/jdigitsign/res/" + folder + fileName;
        System.out.println("open file " + resourcePath);
        InputStream ins = Installer.class.getResourceAsStream(resourcePath);
        System.out.println("ins " + ins);
        // A missing resource leaves nothing on disk, and the method returns without raising an
        // error.
        if (ins == null)
        {
          System.out.println("Unable to open file " + resourcePath);
          return;
        }
        try (ins; FileOutputStream fos = new FileOutputStream(file))
        {
          byte[] buffer = new byte[1024];
          int read;
          // Streams in 1024-byte chunks. Both streams are closed even if an exception occurs
          // midway; the partial file is then deleted below, so a later call installs it again.
          while ((read = ins.read(buffer, 0, 1024)) != -1)
          {
            fos.write(buffer, 0, read);
          }
        }
        System.out.println("installedFile " + fileName);
        return;
      }
      catch (Throwable e)
      {
        System.out.println(e);
        e.printStackTrace();
        file.delete();
        return;
      }
    }
    System.out.println("already installedFile " + fileName);
  }

}
