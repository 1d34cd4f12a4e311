/*
 * Static file helpers: one gives the MD5 of a file's contents as hex text, the other lists the
 * plain files in one directory. Both print failures to the error stream and return an empty result
 * instead of throwing.
 */
package com.dranotec.bolt;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public final class FileUtil
{
  public static String computeMd5(String path)
  {
    MessageDigest md;

    try
    {
      md = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
      return "";
    }

    String s;

    try
    {
      File file = new File(path);
      // The whole file is read into one array sized from its length, cast to int.
      byte[] bytes = new byte[(int)file.length()];
      DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
      dataInputStream.readFully(bytes);
      dataInputStream.close();

      byte[] digest = md.digest(bytes);
      // Signum 1 keeps the number positive, but toString drops leading zero digits. The loop pads
      // back to 32 hex characters; for example, a digest whose first byte is 0x0a gives 31 digits
      // and gets one "0".
      BigInteger bigInteger = new BigInteger(1, digest);
      s = bigInteger.toString(16);

      while (s.length() < 32)
      {
        s = "0" + s;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      s = "";
    }

    return s;
  }

  public static ArrayList listFilePaths(String path)
  {
    try
    {
      // Swap Windows backslashes to forward slashes

      path = path.replace("\\", "/");

      // Ensure trailing slash

      if (path.charAt(path.length() - 1) != '/') path = path + "/";

      File folder = new File(path);
      File[] files = folder.listFiles();
      ArrayList filePaths = new ArrayList();

      // Not recursive: subdirectories are left out, and each entry is the normalized path plus the
      // file name.
      for (File file : files)
      {
        if (file.isFile())
        {
          filePaths.add(path + file.getName());
        }
      }

      return filePaths;
    }
    catch (Exception ex)
    {
      System.err.println("Problem getting file list for directory " + path);
      ex.printStackTrace();
    }

    return new ArrayList();
  }
}
