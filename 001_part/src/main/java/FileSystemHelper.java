import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileSystemHelper
{
  private static FileSystemHelper instance = null;

  private FileSystemHelper()
  {}

  public static FileSystemHelper getInstance()
  {
    if (instance == null) instance = new FileSystemHelper();
    return instance;
  }

  /**
   * Returns null only when refLoc is null. Otherwise it returns a directory URL, or the empty
   * string for ROOT, an unknown location or type, or an unset property.
   */
  public final String getSystemDirectory(String refLoc,
                                         String refType)
  {
    // no type given means SYSTEM
    if (refType == null) refType = "SYSTEM";
    String fileConnStr = null;
    if (refLoc != null)
    {
      if (refLoc.compareTo("ROOT") == 0)
      {
        fileConnStr = "";
      }
      else if (refType.compareTo("CARD") == 0)
      {
        // For CARD, all three locations share the memory card root property.
        if (refLoc.compareTo("AUDIO") == 0)
        {
          fileConnStr = System.getProperty("fileconn.dir.memorycard");
        }
        else if (refLoc.compareTo("VIDEO") == 0)
        {
          fileConnStr = System.getProperty("fileconn.dir.memorycard");
        }
        else if (refLoc.compareTo("PICTURES") == 0)
        {
          fileConnStr = System.getProperty("fileconn.dir.memorycard");
        }
      }
      else if (refType.compareTo("SYSTEM") == 0)
      {
        if (refLoc.compareTo("AUDIO") == 0)
        {
          fileConnStr = System.getProperty("fileconn.dir.music");
        }
        else if (refLoc.compareTo("VIDEO") == 0)
        {
          fileConnStr = System.getProperty("fileconn.dir.videos");
        }
        else if (refLoc.compareTo("PICTURES") == 0)
        {
          fileConnStr = System.getProperty("fileconn.dir.graphics");
        }
      }
      if (fileConnStr == null) fileConnStr = "";
    }

    // This is the same as returning fileConnStr.
    return (fileConnStr != null) ? fileConnStr : null;
  }

  public final Enumeration listDirectory(String absolutePath)
  {
    Enumeration files = null;
    FileConnection fileConn = null;
    try
    {
      if ("/".equals(absolutePath))
      {
        files = FileSystemRegistry.listRoots();
      }
      else
      {
        if (!absolutePath.startsWith("file:///"))
        {
          absolutePath = "file:///" + absolutePath;
        }
        fileConn = (FileConnection) Connector.open(absolutePath,Connector.READ);
        if (fileConn.isDirectory())
        {
          files = fileConn.list();
        }
      }
      if (fileConn != null)
      {
        fileConn.close();
      }
    }
    catch (Exception e)
    {
    }
    return files;
  }

  /**
   * Accepts a file name or an open FileConnection. Returns -1 for a missing file, a directory or
   * an error.
   */
  public final long getFileSize(Object obj)
  {
    FileConnection fc = null;
    long size = -1L;
    try
    {
      if (obj instanceof String)
      {
        String filename = (String) obj;
        if (!filename.startsWith("file:///"))
        {
          filename = "file:///" + filename;
        }
        fc = (FileConnection) Connector.open(filename, Connector.READ);
      }
      else if (obj instanceof FileConnection)
      {
        fc = (FileConnection) obj;
      }
      if ( (fc != null) && (fc.exists()) && (!fc.isDirectory()))
      {
        size = fc.fileSize();
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      // a connection opened here for a name is closed here
      try
      {
        // A connection passed in by the caller is left open for the caller to close.
        if (obj instanceof String && fc != null) fc.close();
      }
      catch (Exception e)
      {
      }
    }
    return size;
  }

  /**
   * Mode numbers 1 to 3 match Connector.READ, WRITE and READ_WRITE, so callers pass those
   * constants. Mode 0 uses the default mode, and other modes give null.
   */
  public final Object openConnection(String name, int mode)
  {
    if (!name.startsWith("file:///")) name = "file:///" + name;
    FileConnection fc = null;
    try
    {
      switch (mode)
      {
        case 0:
          fc = (FileConnection) Connector.open(name);
          break;
        case 1:
          fc = (FileConnection) Connector.open(name, Connector.READ);
          break;
        case 2:
          fc = (FileConnection) Connector.open(name, Connector.WRITE);
          break;
        case 3:
          fc = (FileConnection) Connector.open(name, Connector.READ_WRITE);
          break;
        default:
          ;
      }
      // A connection to a missing file is never returned, so null means missing or failed.
      if (fc != null && !fc.exists())
      {
        fc.close();
        return null;
      }
    }
    catch (Exception e)
    {
      try
      {
        if (fc != null)
        {
          fc.close();
        }
      }
      catch (Exception ex)
      {
      }
      return null;
    }
    return fc;
  }

  // Returns the new file's connection, or an Integer: 0 if the file already
  // exists, 1 on failure, 2 on a security error.
  public final Object createFile(String name)
  {
    FileConnection fc = null;
    String originalName = name;
    Vector parsedDirs = new Vector();

    if (originalName.startsWith("file:///"))
    {
      originalName = originalName.substring(8);
    }
    int index;
    int previousIndex = 0;
    while ( ( (index = originalName.indexOf("/", previousIndex)) != -1))
    {
      parsedDirs.addElement(originalName.substring(previousIndex, index));
      previousIndex = index + 1;
    }
    // Parent directories are made first; failures there are swallowed, and the file creation below
    // then fails instead.
    createDirectories(parsedDirs);

    try
    {
      // openConnection gives null for a missing file, so a new file is normally created in the
      // else branch.
      fc = (FileConnection) openConnection(name, Connector.READ_WRITE);
      if (fc != null)
      {
        if (fc.exists())
        {
          fc.close();
          return new Integer(0);
        }
        fc.create();
      }
      else
      {
        if (!name.startsWith("file:///")) name = "file:///" + name;
        fc = (FileConnection) Connector.open(name, Connector.READ_WRITE);
        fc.create();
      }
    }
    catch (SecurityException se)
    {
      try
      {
        if (fc != null)
        {
          fc.close();
        }
        return new Integer(2);
      }
      catch (Exception ex)
      {
        // If close fails, the connection is returned instead of an Integer, so callers must check
        // the result's type.
        return fc;
      }
    }
    catch (Exception e)
    {
      try
      {
        if (fc != null)
        {
          fc.close();
        }
        return new Integer(1);
      }
      catch (Exception ex)
      {
        return fc;
      }
    }
    return fc;
  }

  /**
   * Also returns true when the file doesn't exist. On success the connection stays open. False
   * only if delete threw and close succeeded.
   */
  public final boolean deleteFile(Object o)
  {
    FileConnection fc = null;
    try
    {
      fc = (FileConnection) o;
      if (fc != null && fc.exists()) fc.delete();
    }
    catch (Exception e)
    {
      try
      {
        if (fc != null)
          fc.close();
        return false;
      }
      catch (Exception ex)
      {
        return true;
      }
    }
    return true;
  }

  /**
   * FileConnection.getPath holds the directory part, returned here without its leading slash. On
   * error the connection is closed and null returned.
   */
  public final String getFilePath(Object o)
  {
    Connection connection = null;
    String fullPath = null;
    try
    {
      FileConnection fc = (FileConnection) o;
      connection = fc;
      fullPath = fc.getPath();
      if (fullPath.startsWith("/"))
      {
        fullPath = fullPath.substring(1);
      }
    }
    catch (Exception e)
    {
      try
      {
        if (connection != null)
        {
          connection.close();
        }
      }
      catch (Exception ex)
      {
      }
    }
    return fullPath;
  }

  /**
   * On failure this closes the caller's connection and returns null, so that connection can't be
   * reused.
   */
  public final InputStream openInputStream(Object o)
  {
    Connection connection = null;
    InputStream inputStream = null;
    try
    {
      FileConnection fc = (FileConnection) o;
      connection = fc;
      inputStream = fc.openInputStream();
    }
    catch (Exception e)
    {
      try
      {
        if (connection != null)
        {
          connection.close();
        }
      }
      catch (Exception ex)
      {
      }
    }
    return inputStream;
  }

  /**
   * Same failure rule as openInputStream: the connection is closed and null returned.
   */
  public final OutputStream openOutputStream(Object o, long size)
  {
    Connection connection = null;
    OutputStream outputStream = null;
    try
    {
      FileConnection fc = (FileConnection) o;
      connection = fc;
      outputStream = fc.openOutputStream(size);
    }
    catch (Exception e)
    {
      try
      {
        if (connection != null)
        {
          connection.close();
        }
      }
      catch (Exception ex)
      {
      }
    }
    return outputStream;
  }

  public final boolean closeConnection(Object o)
  {
    try
    {
      FileConnection fc = (FileConnection) o;
      fc.close();
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }

  public final boolean renameFile(Object o, String newName)
  {
    FileConnection fc = (FileConnection) o;
    try
    {
      fc.rename(newName);
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }

  /**
   * Gives 0 for an object that isn't a FileConnection, or when the query throws.
   */
  public final long getAvailableSize(Object o)
  {
    long availableSize = 0L;
    try
    {
      if (o instanceof FileConnection)
      {
        FileConnection fc = (FileConnection) o;
        availableSize = fc.availableSize();
      }
    }
    catch (Exception e)
    {
    }
    return availableSize;
  }

  /**
   * Each of these checks opens and closes its own connection. A missing file or any error gives
   * false.
   */
  public final boolean isReadOnly(String name)
  {
    try
    {
      FileConnection fc = (FileConnection) openConnection(name,
          Connector.READ);
      boolean readable = false;
      if (fc != null)
      {
        if (fc.exists())
        {
          readable = !fc.canWrite() && fc.canRead();
        }
      }
      if (fc != null)
      {
        fc.close();
      }
      return readable;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public final boolean isWritable(String name)
  {
    try
    {
      FileConnection fc = (FileConnection) openConnection(name,Connector.READ);
      boolean writable = false;
      if (fc != null)
      {
        if (fc.exists())
        {
          writable = fc.canWrite();
        }
      }
      if (fc != null)
      {
        fc.close();
      }
      return writable;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public final boolean isDirectory(String name)
  {
    try
    {
      FileConnection fc = (FileConnection) openConnection(name,
          Connector.READ);
      boolean isDirectory = false;
      if (fc != null)
      {
        if (fc.exists())
        {
          isDirectory = fc.isDirectory();
        }
      }
      if (fc != null)
      {
        fc.close();
      }
      return isDirectory;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public final boolean isFile(String name)
  {
    try
    {
      FileConnection fc = (FileConnection) openConnection(name,
          Connector.READ);
      boolean isFile = false;
      if (fc != null)
      {
        if (fc.exists())
        {
          isFile = !fc.isDirectory();
        }
      }
      if (fc != null)
      {
        fc.close();
      }
      return isFile;

    }
    catch (Exception e)
    {
    }
    return false;
  }

  public final boolean isHidden(String name)
  {
    try
    {
      FileConnection fc = (FileConnection) openConnection(name,
          Connector.READ);
      boolean hidden = false;
      if (fc != null)
      {
        if (fc.exists())
        {
          hidden = fc.isHidden();
        }
      }
      if (fc != null)
      {
        fc.close();
      }
      return hidden;

    }
    catch (Exception e)
    {
    }
    return false;
  }

  public final boolean isVisible(String name)
  {
    try
    {
      FileConnection fc = (FileConnection) openConnection(name,
          Connector.READ);
      boolean visible = false;
      if (fc != null)
      {
        if (fc.exists())
        {
          visible = !fc.isHidden();
        }
      }
      if (fc != null)
      {
        fc.close();
      }
      return visible;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public final long currentTimeMillis()
  {
    return System.currentTimeMillis();
  }

  public final long currentTime()
  {
    return System.currentTimeMillis();
  }

  /**
   * A missing file gives 0, but an error gives the current time.
   */
  public final long getLastModified(String name)
  {
    try
    {
      FileConnection fc = (FileConnection) openConnection(name,
          Connector.READ);
      long lastModified = 0;
      if (fc != null)
      {
        if (fc.exists())
        {
          lastModified = fc.lastModified();
        }
      }
      if (fc != null)
      {
        fc.close();
      }
      return lastModified;
    }
    catch (Exception e)
    {
      return System.currentTimeMillis();
    }
  }

  private void createDirectories(Vector parsedDirs)
  {
    FileConnection fc = null;
    String absolutePath = "file:///";
    try
    {
      for (int i = 0; i < parsedDirs.size(); i++)
      {
        absolutePath += (parsedDirs.elementAt(i) + "/");
        fc = (FileConnection) openConnection(absolutePath, Connector.READ_WRITE);
        if (fc != null)
        {
          if (fc.exists())
          {
            fc.close();
          }
          else
          {
            fc.mkdir();
          }
        }
        else
        {
          // openConnection gives null for a missing directory, so a fresh connection is needed to
          // mkdir it.
          fc = (FileConnection) Connector.open(absolutePath, Connector.READ_WRITE);
          fc.mkdir();
        }
      }
    }
    catch (Exception e)
    {
      try
      {
        if (fc != null)
        {
          fc.close();
        }
      }
      catch (Exception ex)
      {
      }
    }
  }
}
