public final class MediaCapture
{
  private static MediaCapture instance = null;
  // picture & video
  private String[] picturePaths = null;
  private int pictureIndex = 0;
  private String[] videoPaths = null;
  private int videoIndex = 0;
  private DeviceBridge storage = null;
  private SceneController media = null;
  // picture
  private static String picturePrefix = null;
  public static String PICTURE_EXTENSION = ".pic";
  // video
  private static String videoPrefix = null;
  public static String VIDEO_EXTENSION = ".vid";
  private String lastVideoPath = null;

  // With FileConnection the pictures and videos directories are used;
  // otherwise the most recent saved paths are kept in small rings.
  private MediaCapture(SceneController media, DeviceBridge storage)
  {
    this.media = media;
    this.storage = storage;
    if (! (this.storage.isFileConnectionAvailable()))
    {
      picturePaths = new String[8];
      videoPaths = new String[8];
    }
    else
    {
      // get picture and video local directory path indicating where to save
      picturePrefix = this.storage.getPicturesDir();
      videoPrefix = this.storage.getVideosDir();
    }

  }

  public static MediaCapture getInstance(SceneController media, DeviceBridge storage)
  {
    if (instance == null)
    {
      instance = new MediaCapture(media, storage);
    }
    return instance;
  }

  public final boolean savePicture(String sourceID, String[] pictureName)
  {
    boolean result;

    // get the SpriteLayer from scene controller using sourceID
    Node n = media.findNode(sourceID);
    if (n == null) return false;
    if (! (n instanceof SpriteLayer)) return false;
    SpriteLayer sl = (SpriteLayer) n;
    byte[] picData = storage.readTaskData(sl.sprite);
    if (picData == null) return false;

    String pictureFilePath = null;
    if (this.storage.isFileConnectionAvailable())
    {
      // Names come from the current millisecond, so two saves within one millisecond share a name.
      pictureFilePath = picturePrefix + System.currentTimeMillis() + ".jpg";
    }
    else
    {
      pictureFilePath = System.currentTimeMillis() + PICTURE_EXTENSION;
    }
    result = storage.saveFile(picData, pictureFilePath);
    if (result)
    {
      // The caller's array must have length of at least 1. It is written only on success.
      pictureName[0] = pictureFilePath;
      if (! (this.storage.isFileConnectionAvailable()))
      {
        record_picture(pictureFilePath);
      }
    }

    return result;
  }

  public final boolean saveVideo(String sourceID, String[] videoName)
  {
    boolean result;

    // get the SpriteLayer from scene controller using sourceID
    Node n = media.findNode(sourceID);
    if (n == null) return false;
    if (! (n instanceof SpriteLayer)) return false;

    String videoFilePath = null;
    if (this.storage.isFileConnectionAvailable())
    {
      videoFilePath = videoPrefix + System.currentTimeMillis() + ".3gp";
    }
    else
    {
      videoFilePath = System.currentTimeMillis() + VIDEO_EXTENSION;
    }

    SpriteLayer sl = (SpriteLayer) n;
    result = storage.checkTask(sl.sprite, videoFilePath, this);
    if (result)
    {
      // saveLastVideo writes to this path, so it needs an earlier successful saveVideo.
      lastVideoPath = videoFilePath;
      videoName[0] = videoFilePath;
    }

    return result;
  }

  public final boolean saveLastVideo(String sourceID)
  {
    boolean result;

    // get the SpriteLayer from scene controller using sourceID
    Node n = media.findNode(sourceID);
    if (n == null) return false;
    if (! (n instanceof SpriteLayer)) return false;
    SpriteLayer sl = (SpriteLayer) n;
    byte[] videoData = storage.readBuffer(sl.sprite);
    // save in local storage using video file name
    result = storage.saveFile(videoData, lastVideoPath);

    if (result)
    {
      if (! (this.storage.isFileConnectionAvailable()))
      {
        record_video(lastVideoPath);
      }
    }
    // The sprite restart and the task scheduling happen whether or not the save succeeded.
    sl.startAt( -17);
    storage.scheduleTask(storage.getTask(), (byte) 1, -1L);
    return result;
  }

  // without FileConnection, delete the remembered pictures and videos
  public final void clearCache()
  {
    if (! (this.storage.isFileConnectionAvailable()))
    {
      // Empty slots pass null, and the rings aren't reset afterwards.
      for (int i = 0; i < picturePaths.length; i++)
      {
        storage.deleteRecordStore(picturePaths[i]);
      }
      for (int i = 0; i < videoPaths.length; i++)
      {
        storage.deleteRecordStore(videoPaths[i]);
      }
    }
  }

  // remembers the video path in the ring, deleting the entry it replaces
  private void record_video(String video)
  {
    // The ring holds 8 paths; the ninth save overwrites slot 0 and deletes the file stored there.
    if (videoIndex >= videoPaths.length) videoIndex = 0;
    if (videoPaths[videoIndex] != null) storage.deleteRecordStore(videoPaths[
        videoIndex]);
    videoPaths[videoIndex] = video;
    videoIndex++;
  }

  // remembers the picture path in the ring, deleting the entry it replaces
  private void record_picture(String picture)
  {
    if (pictureIndex >= picturePaths.length) pictureIndex = 0;
    if (picturePaths[pictureIndex] != null) storage.deleteRecordStore(
        picturePaths[pictureIndex]);
    picturePaths[pictureIndex] = picture;
    pictureIndex++;
  }
}
