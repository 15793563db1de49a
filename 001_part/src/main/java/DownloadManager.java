import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * One downloader per process that fetches a single url on its own thread, can resume through the
 * cache, and reports status and errors as nodes to the listener.
 */
public final class DownloadManager  implements Runnable {
	private static DownloadManager instance = null;
	
	private Thread thread = null;
	private DeviceBridge connector = null;
	private FileSystemHelper storage = null; 	
	private SceneController listener = null;
	private String url;	
	private long expectedSize; 
	private String mimePrefix;
	private int destMode = 0;
	private String fileName = "";
	private String tempName = ""; 	
	private String path = "";
	private String[] statusKeys;
	private String[] errorKeys;
	private String reportUrl;
	private boolean cacheEnabled;	
	private long ttl;
	private Object handle = null;
	private DownloadRequest request;
	private String userAgent = "";
	private static final Object lock = new Object();
	private byte[] buffer;
	private Object cacheKey = null;
	private OutputStream output = null;
	private InputStream input = null;
	private static int totalBytes = 0;
	private int cachedTotal = 0;
	private static int bytesDone = 0;
	private boolean started = false;	
	private int bufferSize = 2048;
	private boolean running = false;
	private int lastRead = 0;
	private boolean resuming = false;
	private int resumeOffset = 0;
	
	// ERROR HANDLING
	private static int errorCode = -1;
	/**
	 * errorCodes and errorMessages are parallel arrays indexed by the constants below.
	 */
	private static final int[] errorCodes =	{ 900, 901, 902, 903, 905, 952, 953, 954 };
	private static final String[] errorMessages = { 
		"Success", "Insufficient memory", "User Cancelled", "Loss of Service", "Attribute mismatch",
		"Device Aborted", "Non-Acceptable Content", "Loader Error" };
	
	// ERROR INDEXES (into errorCodes / errorMessages)
	private static final int NO_ERROR = 0;
	private static final int OUT_OF_MEMORY = 1;
	private static final int USER_CANCELLED = 2;
	private static final int LOSS_OF_SERVICE = 3;
	private static final int ATTRIBUTE_MISMATCH = 4;
	private static final int DEVICE_ABORTED = 5;
	private static final int LOADER_ERROR = 7;
	
	// STATES
	private static int state = -1;	
	private static final int STAT_TERMINATED = 0;
	private static final int STAT_STARTED = 1;
	private static final int STAT_CANCELLED = 2;
	private static final int STAT_DONE = 3;
	private static final int STAT_ERROR = 4;
	
	// DESTINATION MODES
	private static final int DEST_BY_TYPE = 0;		// directory chosen from the content type
	private static final int DEST_ASK_USER = 1;		// directory asked from the request
	private static final int DEST_FIXED_PATH = 2;	// directory given on start
	
	// CONNECTION MODES AND INFO KEYS
	private static final byte MODE_READ = 0;
	private static final byte MODE_WRITE = 1;
	private static final int INFO_CONTENT_TYPE = 0;
	private static final int INFO_SIZE = 1;
	private static final int INFO_RESPONSE = 2;
	
	private static final String FILE_PREFIX = "file:///";
	
	// DEFAULT DIRECTORIES
	private static String musicDir = "c:/music/";
	private static String pictureDir = "c:/pictures/";
	private static String videoDir = "c:/videos/";
	private static String toneDir = "c:/music/";
	private static String otherDir = "c:/other/";
	
	// NOTIFY STATUS
	private static final int CONNECTING = 0;
	private static final int PROGRESS = 1;
	private static final int SIZE = 2;			// total size
	private static final int UPDATE = 3;		// data retrieved
	private static final int STORE = 4;			// resuming
	private static final int UNIQUE_NAME = 5;	// create new filename	
	private static final int COMPLETE = 6;		// final file path
	
	// NOTIFY FLAGS
	private static final int NEXT_NODE = 0x0f;	// start the status node
	private static final int TEXT_NODE = 0xf0;	// set the status node text
	
	// SINGLETON CONSTRUCTOR 
	private DownloadManager(SceneController inListener) {
		listener = inListener;
	}
	
	/**
	 * Only the first listener is kept; later arguments are ignored.
	 */
	public static synchronized DownloadManager getInstance(SceneController inListener) {
		if(instance == null)
			instance = new DownloadManager(inListener);
		return instance;
	}
	
	// 1-TRY TO RESUME SERVICE then 2-OPEN INPUT STREAM
	// and SET SERVICE PROPERTIES
	private synchronized void tryResume() {
		try {			
			// check if it's a cached downloadable
			boolean blnResume = false;
			byte cache[] = null;			
			if(cacheEnabled && (cache = CacheManager.getInstance().getDownloaded(url)) != null) {				
				String cacheInfo = new String(cache);
				// Each cached field is stored as "key:value;", so a value ends at the first ';'
				// after its key.
				int startIndex = cacheInfo.indexOf("url:") + "url:".length();
				int endIndex = cacheInfo.indexOf(';', startIndex);
				String oldUrl = cacheInfo.substring(startIndex, endIndex);
				
				// check if old and new urls match
				if(oldUrl.compareTo(url) == 0) {					
					// retrieve service's previous values
					startIndex = cacheInfo.indexOf("tmpname:") + "tmpname:".length();
					endIndex = cacheInfo.indexOf(';', startIndex);
					tempName = cacheInfo.substring(startIndex, endIndex);
					startIndex = cacheInfo.indexOf("path:") + "path:".length();
					endIndex = cacheInfo.indexOf(';', startIndex);
					path = cacheInfo.substring(startIndex, endIndex);
					startIndex = cacheInfo.indexOf("filename:") + "filename:".length();
					endIndex = cacheInfo.indexOf(';', startIndex);
					fileName = cacheInfo.substring(startIndex, endIndex);				
					
					cacheKey = storage.openConnection(path + tempName, 0);
					if(cacheKey != null) {
						// retrieve cache informations
						startIndex = cacheInfo.indexOf("ttl:") + "ttl:".length();
						endIndex = cacheInfo.indexOf(';', startIndex);
						long tmpTtl = Long.parseLong(cacheInfo.substring(startIndex, endIndex));
						startIndex = cacheInfo.indexOf("time:") + "time:".length();
						endIndex = cacheInfo.indexOf(';', startIndex);
						long tmpTime = Long.parseLong(cacheInfo.substring(startIndex, endIndex));
						
						// check if the cached information is still within its ttl						
						if(System.currentTimeMillis() - tmpTtl <= tmpTime) {
							// retrieve previous file size
							resumeOffset = (int) ((FileSystemHelper) connector.getRenderer()).getFileSize(path + tempName);
							
							// -1 means the file size could not be read, so the byte count saved
							// with the entry is used instead.
							if(resumeOffset == -1) {
								startIndex = cacheInfo.indexOf("nbbytes:") + "nbbytes:".length();
								endIndex = cacheInfo.indexOf(';', startIndex);
								resumeOffset = Integer.parseInt(cacheInfo.substring(startIndex, endIndex));	
							}							
							if(resumeOffset >= 0) {
								blnResume = true;
								// retrieve previous total file size
								startIndex = cacheInfo.indexOf("totalsize:") + "totalsize:".length();
								endIndex = cacheInfo.indexOf(';', startIndex);
								cachedTotal = Integer.parseInt(cacheInfo.substring(startIndex, endIndex));
							}
						}
					}
					if(!blnResume) {
						// clear cached resume information
						CacheManager.getInstance().removeDownload(url);
						
						// delete previous file						
						if(cacheKey != null)
							storage.deleteFile(cacheKey);
					}
				}
			}
			resuming = blnResume;			
			
			// initialize connection
			if(resuming) {				
				String[] requestPropertyKeys = new String[1];
				String[] requestPropertyValues = new String[1];
				requestPropertyKeys[0] = "Range";		
				// With resumeOffset 4096 this asks for "bytes=4096-", the rest of the file.
				requestPropertyValues[0] = "bytes=" + Integer.toString(resumeOffset) + "-";
				
				handle = connector.openOutputStreamTask(url, 
						userAgent, 
						MODE_READ, 
						requestPropertyKeys, 
						requestPropertyValues);
			} else {
				handle = connector.openOutputStreamTask(url, 
						userAgent, 
						MODE_READ, 
						null, 
						null);				
			}						
			
			// An Integer handle is a status code from the connector, not a connection.
			if(handle == null || handle instanceof Integer) {
				setError(LOADER_ERROR);
				input = null; path = null;
				return;
			}
			
			// open input stream			
			Object inputStream = null;
			// A non-null handle that is not an InputStream leaves input unset, which ends in
			// LOSS_OF_SERVICE below.
			if((inputStream = connector.openInput(handle)) == null || !(inputStream instanceof InputStream)) { 				
				// check if service could not be resumed
				if(inputStream == null) { 
					setError(LOADER_ERROR);					
					input = null; path = null;
					return;
				}
			} else {
				input = (InputStream) inputStream;
			}
			//--------------------------------------------------------------------------------------

			// set connection error code
			if(validateResponse()) {
			
				//--------------------------------------------------------------------------------------
				// FILENAME AND PATH SELECTION			
				
				// if servic could not be resumed create filename and path
				if(!resuming) {
					// create destination path
					chooseDirectory();
					
					// create unique file name and retreive its connection key
					try {
						boolean blnPathOk;
						do {
							blnPathOk = true;
							DateFormatter time = new DateFormatter("MMddyy_hh'h'mm'm'");
							tempName = time.format() + ".tmp";
							cacheKey = storage.createFile(path + tempName);						
							// An Integer from createFile is a status. 1 moves to another
							// destination mode (0 or 3 to ask-user, fixed to by-type) and retries.
							// With ask-user the request is asked again until a path works or
							// getPath returns null.
							if(cacheKey instanceof Integer) {							
								if(((Integer) cacheKey).intValue() == 1) {
									// change destination mode
									if(destMode == DEST_BY_TYPE
											|| destMode == 3)
										destMode = DEST_ASK_USER;
									else if(destMode == DEST_FIXED_PATH)
										destMode = DEST_BY_TYPE;
									
									blnPathOk = false;
								// check if device aborted authorization
								} else if(((Integer) cacheKey).intValue() == 2) {
									setError(DEVICE_ABORTED);
									throw new Exception("deviceAborted");
								}
							}						
							
							if(!blnPathOk) chooseDirectory();					
						} while (!blnPathOk);				
					} catch(Exception e) {
						// an error already reported ends here, any other goes to the handlers below
						if(state != STAT_ERROR) throw e;
						return;
					}
									
					// save informations				
					if(cacheEnabled) {
						// save new values as byte array
						String saveInfo = "url:" + url + ";"
						+ "path:" + path + ";"
						+ "tmpname:" + tempName + ";"
						+ "filename:" + fileName + ";"
						+ "ttl:" + ttl + ";"
						+ "time:" + System.currentTimeMillis() + ";"
						+ "nbbytes:" + bytesDone + ";"
						+ "totalsize:" + totalBytes + ";"; 
						// getBytes and the new String read above both use the platform default
						// charset, so the entry reads back the same.
						byte cacheData[] = saveInfo.getBytes();
						
						CacheManager.getInstance().putDownload(url, cacheData);
						// save new cache conents
						CacheManager.getInstance().persistDownloadHeaders(); 
					}				
				}			 
			} else {
				setError(ATTRIBUTE_MISMATCH);
				return;
			}
			
			// check if loader is available 
			if(input != null) {
				//-------------------------------------------------------------
				// Retrieve total file size and check if sufficient memory is available
				Object objConnInfo = null;
				if((objConnInfo = connector.getConnectionInfo(handle, INFO_SIZE)) == null
				|| !(objConnInfo instanceof Long)) {
					setError(DEVICE_ABORTED);	
					return;
				} else {
					// The size is narrowed to int and must fit in it. -1 means the server did not
					// send a size.
					totalBytes = (int) ((Long) objConnInfo).longValue();
					if(totalBytes == -1) totalBytes = (int) expectedSize;
					
					// When resuming, this is still only the remaining part; the whole size is set
					// below.
					if(storage.getAvailableSize(cacheKey) < totalBytes) {
						setError(OUT_OF_MEMORY);
						return;
					}
				}											

				//-------------------------------------------------------------
				// Check available memory and modify buffer size if necessary
				bufferSize = 1024 * 2;
				System.gc();
				// The buffer shrinks to the free heap when less than 2048 bytes are free.
				if(Runtime.getRuntime().freeMemory() < bufferSize)
					bufferSize = (int) Runtime.getRuntime().freeMemory();
				
				//-------------------------------------------------------------
				// SET DEFAULT STATUS FIELDS AND CREATE OUTPUT STREAM
				int startOffset;				
								
				//-------------------------------------------------------------									
				if(totalBytes >= -1) {
					notifyStatus(CONNECTING, NEXT_NODE, null);
				
					// SET INITIAL OFFSET (AND DONE + TOTAL) 
					// FOR TWO DIFFERENT CASES: RESUME AND NORMAL MODE
					if(resuming) {
						notifyStatus(STORE, NEXT_NODE, null);	
						// set done to previous offset and total are retrieved below	
						if(cachedTotal != totalBytes + resumeOffset && totalBytes != -1) startOffset = 0;
						else {					
							startOffset = resumeOffset;
							bytesDone = startOffset;
							if(totalBytes != -1) totalBytes = totalBytes + bytesDone;
							else totalBytes = -1;						
						}
					} else startOffset = 0;				
					bytesDone = startOffset;
						
					// Open the output stream at the initial offset
					output = storage.openOutputStream(cacheKey, startOffset);
					
					// check for outputstream security (basic)
					if(output == null) { 
						setError(DEVICE_ABORTED);
						return;
					}
					
					// FORCE STATUS INSERTION
					notifyStatus(UPDATE, TEXT_NODE, new Integer(startOffset));
					// The current size is sent before the total.
					notifyStatus(SIZE, TEXT_NODE, new Integer(totalBytes));														
				} else {
					setError(LOADER_ERROR);				
					return;
				}
			} else {
				setError(LOSS_OF_SERVICE);
				return;
			} 		
//------------------------------------------------------------------------------------------
		} catch(IllegalArgumentException e) {			
			input = null;
			setError(LOADER_ERROR);
		} catch(SecurityException e) {
			input = null;
			setError(DEVICE_ABORTED);
		} catch (Exception e) {
			setError(DEVICE_ABORTED);
		}
	}
	
	//------------------------------------------------------------------------------------------	
	public final synchronized void start(String inUrl, int inSize
		, String inMime, int inDestMode, String inPath
		, String inFile, String[] inStatus, String[] inError,
			String inReportUrl, boolean inCacheEnabled, long inTTL, DownloadRequest inRequest) {
		
		// avoid multiple started downloads
		if(!started) {
			// state is static and carries over from the last download, so it is reset here.
			state = STAT_TERMINATED;
			started = true;
			
			url = inUrl;
			expectedSize = inSize;
			mimePrefix = inMime;
			destMode = inDestMode;
			fileName = inFile;
			// path is kept from the last download unless it is fixed.
			path = destMode == DEST_FIXED_PATH ? inPath : path;
			statusKeys = inStatus;		
			errorKeys = inError;
			reportUrl = inReportUrl;		
			cacheEnabled = inCacheEnabled;		
			ttl = inTTL;
			request = inRequest;
			connector = request.stats;
			userAgent = listener.getClientInfo();			
			storage = ((FileSystemHelper) connector.getRenderer());			
			
			// check default directories
			String music = connector.getMusicDir();
			String picture = connector.getPicturesDir();
			String video = connector.getVideosDir();
			String tone = connector.getTonesDir();
			String other = connector.getOtherDir();
			musicDir = music != null ? music : musicDir;
			pictureDir = picture != null ? picture : pictureDir;
			videoDir = video != null ? video : videoDir;
			toneDir = tone != null ? tone : toneDir; 
			otherDir = other != null ? other : otherDir;
			
			// remove file:/// prefix
			musicDir = musicDir.startsWith(FILE_PREFIX) ? musicDir.substring(FILE_PREFIX.length()) : musicDir;
			pictureDir = pictureDir.startsWith(FILE_PREFIX) ? pictureDir.substring(FILE_PREFIX.length()) : pictureDir;
			videoDir = videoDir.startsWith(FILE_PREFIX) ? videoDir.substring(FILE_PREFIX.length()) : videoDir;
			toneDir = toneDir.startsWith(FILE_PREFIX) ? toneDir.substring(FILE_PREFIX.length()) : toneDir;
			otherDir = otherDir.startsWith(FILE_PREFIX) ? otherDir.substring(FILE_PREFIX.length()) : otherDir;

			// TRY TO RESUME SERVICE THEN RETRIEVE STREAM
			tryResume();			
			//--------------------------------------------------------------------------------------			
			// Initialize Thread if input (connection + stream) is available
			if(input != null && path != null && state != STAT_ERROR) {
				running = true;
				thread = new Thread(this);				
				thread.start();
			}
		}
	}
	
	//------------------------------------------------------------------------------------------
	public final synchronized void cancel() {
		// finish runs on the calling thread through setError.
		if(started) {
			state = STAT_CANCELLED;
			setError(USER_CANCELLED);
		}
	}
	
	//------------------------------------------------------------------------------------------
	public final void run() {		
		// Only a thread made by start may run the transfer.
		if(!running) return;
		
		try {
			
			// if disk space is unavailable, set error code
			if((input != null && storage.getAvailableSize(cacheKey) < totalBytes)) { 
				setError(OUT_OF_MEMORY);
				return;
			}
				
			// begin downloading data
			while (lastRead != -1 && state != STAT_CANCELLED) { 					
				// read new bytes 
				// getting read length of zero means it's not ready, so keep looping.    	
				synchronized(lock) {
					if(state != STAT_CANCELLED) {
						buffer = new byte[bufferSize];
						lastRead = input.read(buffer, 0, bufferSize);	
					}
				}			
					
				// A read of zero means no data yet and the loop reads again. -1 ends the loop.
				if(lastRead > 0) {
					// add new read bytes to total
					bytesDone += lastRead;
					
					// check if it's cancelled
					if(state == STAT_CANCELLED) {
						return;
					} else {
						// update DOM current size status
						notifyStatus(UPDATE, TEXT_NODE, new Integer(bytesDone));
						// write data from input stream into output stream					
						synchronized(lock) {
							if(state != STAT_CANCELLED) {							
								// write new bytes in 
								output.write(buffer, 0, lastRead);
								
								// clear buffer
								buffer = null;
							}
						}
					}
				}					
			}
			
			// Download complete
			if(lastRead == -1 && state != STAT_CANCELLED) { 
				buffer = null;
				//---------------------------------------------
				// UNIQUE FILE NAME without overwriting
				fileName = uniqueName(cacheKey, fileName);
				// notify status for unique_name
				notifyStatus(UNIQUE_NAME, TEXT_NODE, fileName);
				//---------------------------------------------
				// notify status for complete state
				notifyStatus(COMPLETE, TEXT_NODE, path + fileName);
				// terminate download
				notifyStatus(PROGRESS, NEXT_NODE, null);
				finish();
			}	
			
		} catch(IllegalArgumentException e) {
			setError(LOADER_ERROR);			
		} catch(SecurityException e) {
			setError(DEVICE_ABORTED);			
		} catch(IOException e) {
			// if data has been downloaded the service was lost
			if(bytesDone != 0)
				setError(LOSS_OF_SERVICE);
			else
				setError(DEVICE_ABORTED);
		} catch(Exception e) {
			setError(DEVICE_ABORTED);
		}
	}
	
	//------------------------------------------------------------------------------------------
	// RENAMES THE DOWNLOADED FILE TO A NAME THAT DOES NOT EXIST YET
	// RETURNS THE NEW FILENAME
	private String uniqueName(Object inKey, String inFile) {
		int index = 1;
		Object testKey = null;
		String path = "";
		String stem = "";
		String extension = "";
		
		try {
			inFile = baseName(inFile);
			path = storage.getFilePath(inKey);
			// check if file already exists or there was a security exception
			if((testKey = storage.createFile(path + inFile)) == null
					|| (testKey instanceof Integer 
							&& ((Integer) testKey).intValue() == 2))
				throw new SecurityException();
			else {
				// a name without a dot has no extension
				int dot = inFile.lastIndexOf('.') != -1 ? inFile.lastIndexOf('.') : inFile.length();
				stem = inFile.substring(0, dot);
				extension = inFile.substring(dot);
			}			
			
			// if file exists, rename it
			while(testKey instanceof Integer 
					&& ((Integer)testKey).intValue() == 0) {
				// append index to file name
				inFile = stem + index++ + extension;
				if((testKey = storage.createFile(path + inFile)) instanceof Integer
						&& ((Integer)testKey).intValue() == 2)
					throw new SecurityException();
			}			
			
			// delete test file							
			if(storage.deleteFile(testKey) == false)
				throw new SecurityException();
			
			// close testKey connection
			if(storage.closeConnection(testKey) == false)
				throw new SecurityException();				
			
			// rename old file
			if(storage.renameFile(inKey, inFile) == false)
				throw new SecurityException();	
			
			return inFile;
		} catch (SecurityException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}
	
	//------------------------------------------------------------------------------------------
	// RETURNS THE LAST PATH SEGMENT OF THE GIVEN FILENAME
	private static String baseName(String inFile) {
		int slash = Math.max(inFile.lastIndexOf('/'), inFile.lastIndexOf('\\'));
		String name = inFile.substring(slash + 1);
		if(name.length() == 0 || name.equals(".") || name.equals(".."))
			throw new SecurityException();
		return name;
	}
	
	//------------------------------------------------------------------------------------------
	private void finish() {		
		try {
			Thread.yield();
			
			synchronized(lock) {
				String strStatus = "";				
				
				// next it closes the input/output streams			
				if(buffer != null) { 
					// buffer is still set only when bytes were read but not written because of a
					// cancel, so they are flushed before the streams close.
					if(lastRead > 0) output.write(buffer, 0, lastRead);
					buffer = null;
				}
				
				// On cancel or error with caching on, the entry is rewritten with the current
				// bytesDone so a later start can resume. With caching off the partial file is
				// deleted.
				if((cacheKey != null || resuming)
					&& (state == STAT_CANCELLED || state == STAT_ERROR)) {
					// clear cached resume information
					CacheManager.getInstance().removeDownload(url);
					
					// save correct cache contents
					if(cacheEnabled) {
						// save new values as byte array
						String saveInfo = "url:" + url + ";"
						+ "path:" + path + ";"
						+ "tmpname:" + tempName + ";"
						+ "filename:" + fileName + ";"
						+ "ttl:" + ttl + ";"
						+ "time:" + System.currentTimeMillis() + ";"
						+ "nbbytes:" + bytesDone + ";"
						+ "totalsize:" + totalBytes + ";"; 
						byte cacheData[] = saveInfo.getBytes();
						
						CacheManager.getInstance().putDownload(url, cacheData);
						// save new cache conents
						CacheManager.getInstance().persistDownloadHeaders(); 
					// delete previous file
					} else {						
						storage.deleteFile(cacheKey);
					}
			}
		
			// clear cached resume information when the download is complete
			if(state == STAT_DONE) {
				resumeOffset = 0;
				CacheManager.getInstance().removeDownload(url);
			}					
				if(output != null) output.close();
				if(input != null) input.close();
				
				// close http connection
				connector.closeHttp(handle);
				
				// post status
				switch (state) {
				case STAT_CANCELLED:				
					strStatus = errorCodes[USER_CANCELLED] + " "
						+ errorMessages[USER_CANCELLED];
					break;
				case STAT_ERROR: 				
					// errorCode must be an index into errorCodes and errorMessages, so 0 to 7.
					strStatus = errorCodes[errorCode] + " "
						+ errorMessages[errorCode];
					break;				
				case STAT_DONE: 				
					strStatus = errorCodes[NO_ERROR] + " "
						+ errorMessages[NO_ERROR];
					break;
				}
								
				// delete the file if the status could not be reported
				if(postStatus(strStatus) != 0) {
					if(cacheKey != null)
						storage.deleteFile(cacheKey);
				}
					
				if(cacheKey != null) storage.closeConnection(cacheKey);
				// clear or clean up output stream
				running = false;
				started = false;
				resuming = false;
				cacheKey = null;
			
				lastRead = 0;		
				thread = null;				
			}
		} catch(Exception e) {
		}
	}	
		
	//------------------------------------------------------------------------------------------
	// HTTP POST COM  
	// returns 0 on success (or when no report url is set), 1 otherwise
	//------------------------------------------------------------------------------------------
	private int postStatus(String inStatus) {
		// No report url counts as success.
		if(reportUrl == null) return 0;
		
		Object comm = connector.openOutputStreamTask(reportUrl
			, userAgent, MODE_WRITE, null, null);
		
		DataOutputStream postStream = null;
		if(comm == null || comm instanceof Integer 
				|| (postStream = (DataOutputStream) 
						connector.openOutput(comm)) == null) return 1;
		
		try {			
			OutputStreamWriter writer = new OutputStreamWriter(postStream);
			writer.write(inStatus, 0, inStatus.length());
			writer.flush();
			
			// check server response
			Object response = connector.getConnectionInfo(comm, INFO_RESPONSE);
			
			// close connection
			connector.closeHttp(comm);
			
			// 0 if the server answered 200
			return (response instanceof Integer && ((Integer) response).intValue() == 200) ?
					0 : 1;
		} catch(Exception e) {
			return 1;
		}
	}
	
	//------------------------------------------------------------------------------------------
	private boolean validateResponse() {
		// check values that might throw exceptions
		try {
			// check if received size is equal to expected size
			Object objConnInfo = null;	
			if((objConnInfo = connector.getConnectionInfo(handle, INFO_SIZE)) != null
				&& objConnInfo instanceof Long) {
				long expected = -1;				
				// A ranged reply must be exactly what is left: expectedSize 10000 with
				// resumeOffset 4000 expects 6000. An unknown size (-1) on either side skips this
				// check.
				if(expectedSize != -1) expected = expectedSize - resumeOffset;
										
				if(expected != -1 && ((Long) objConnInfo).longValue() != -1 
						&& expected != ((Long) objConnInfo).longValue()) return false;
			}
			// accept if no mime is known or received mime matches expected mime
			if((objConnInfo = connector.getConnectionInfo(handle, INFO_CONTENT_TYPE)) == null
				|| !(objConnInfo instanceof String)
				|| mimePrefix == null || ((String) objConnInfo).startsWith(mimePrefix)) return true;
				
			return false;
		} catch (Exception e) {
			return false;
		}			
	}
	
	//------------------------------------------------------------------------------------------
	private void setError(int inError) {
		// A cancelled state is kept, so finish reports 901 User Cancelled rather than the error
		// that ended the cancelled run.
		if(state != STAT_CANCELLED) state = STAT_ERROR;
		errorCode = inError;			
		finish();
		try {
			// errorKeys is indexed by errorCode - 1, so errorKeys[0] belongs to OUT_OF_MEMORY and
			// NO_ERROR has no key. finish has already run when the node starts.
			if(errorCode-1 >= 0 
				&& errorCode-1 < errorKeys.length 
				&& errorKeys[errorCode-1] != null)			
				listener.startNode(errorKeys[errorCode-1]);
		} catch (Exception e) {}			
	}
	
	//------------------------------------------------------------------------------------------
	// NOTIFY STATUS TO DOM:
	// updates the state for CONNECTING and PROGRESS,
	// then starts the status node and/or sets its text
	private void notifyStatus(int inIndex, int inStatus, Object inValue) {
		// The state changes even when statusKeys has no entry for the index.
		switch(inIndex) {
		// set status to state equal progress
		case CONNECTING: state = STAT_STARTED; break;
		case PROGRESS:   state = STAT_DONE; break;
		}
		
		try {
			if(inIndex < statusKeys.length 
				&& statusKeys[inIndex] != null) {		
				
				if((inStatus & NEXT_NODE) > 0) {					
					listener.startNode(statusKeys[inIndex]);
				}
				if((inStatus & TEXT_NODE) > 0) {
					// inValue must not be null when TEXT_NODE is set. An exception here is
					// swallowed.
					listener.setTextContent(statusKeys[inIndex], inValue.toString());
				}
			}
		} catch (Exception e) { }
	}
	
	private void chooseDirectory() {
		switch(destMode) {
		case DEST_ASK_USER:
			// this fetches user ROOT path selection
			try {
				// if user does not select a folder
				// throw a security exception
				if((this.path = request.getPath())  == null)
					throw new SecurityException("User Cancelled");
			} catch(SecurityException e) {
				throw e;
			}
		break;
		case DEST_FIXED_PATH:
			if(!this.path.endsWith("/")) this.path += "/";		
		break;
		case DEST_BY_TYPE:	
			Object strType = connector
				.getConnectionInfo(handle, INFO_CONTENT_TYPE);
			
			// path stays null when the content type is not a String.
			path = null;
			if(strType != null && strType instanceof String) {
				path = "";
				String type = ((String) strType).toLowerCase(); 
					// The type is lowercased, so "Image/JPEG" also goes to the picture directory.
					if(type.startsWith("image")) 
						this.path += pictureDir;
					else if(type.startsWith("video"))
						this.path += videoDir;
					else if(type.startsWith("audio"))
						this.path += musicDir;
					else if(type.startsWith("tone"))
						this.path += toneDir;
					else 
						this.path += otherDir;				
				}
			break;
		}			
	}
	
	public final static int getProgress() {		
		// An integer percent: 512 of 2048 gives 25. A total of 0 gives 0.
		return totalBytes != 0 ? ((bytesDone * 100) / totalBytes) : 0;		
	}
}
