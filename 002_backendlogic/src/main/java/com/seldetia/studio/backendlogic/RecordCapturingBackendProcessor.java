/*
 * Receives a multipart upload of a recording and writes the file to disk. The form fields are read
 * in order. They set the target directory, the file name and the audio extension. A file item is
 * saved only when the path built so far resolves inside the capture directory. The outcome goes
 * into the public result and recFileName fields.
 */
package com.seldetia.studio.backendlogic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.logging.log4j.Logger;

public class RecordCapturingBackendProcessor {
	
    private static final Logger logger = BackendLogManager.getLogger("recordCapture");
	// global result string exposed to .jsp page
	public static final String SAVE_FILE_SUCCESS = "SaveFile:Success";
	/**
	 * Starts as success and is set to "FAILURE" by a rejected path, a parse error or a write
	 * error. It is never reset, so one failure sticks for the whole request.
	 */
	public String result = SAVE_FILE_SUCCESS;
	
	private HttpServletRequest request = null;

	/*
	 * path of the saved recording, "error" until a file is saved
	 */
	public String recFileName = "error";

    /*
     * Audio format: file extension taken from the redDest field
     */
	private String audioFormat = "";

	/**
	 * Constructor:
	 * 
	 * @param request
	 */
	public RecordCapturingBackendProcessor(HttpServletRequest request) {
		logger.info("RecordCapturingBackendProcessor() constructor");
		logger.info("JSPPagerequest: " + request.toString());
		this.request = request;
	}

	/**
	 * Parses the multipart HttpServletRequest and saves the uploaded file
	 *  1) captureLocation:	directory part of the target path
	 *  2) recFileName:		file name, auto-generated when empty
	 * 	3) redDest:			any other form field, supplies the audio format
	 */
	public void parseRequest() {
		logger.info("RecordCapturingBackendProcessor.parseRequest() in");
		
		// For a non-multipart request nothing is parsed, so result keeps its initial value.
		if (ServletFileUpload.isMultipartContent(request)) {
			
			// Create a new file upload handler
			ServletFileUpload upload = new ServletFileUpload();
			
			try {
				// Parse the request
				FileItemIterator iter = upload.getItemIterator(request);
				
				// initialize path
				String path = "";
				// the capture location's folder; the file is saved only inside it
				String folder = null;
				
				// Field order matters, because path and audioFormat are built up as items arrive.
				// For example, redDest must come before recFileName for its extension to be used,
				// and both must come before the file item.
				while (iter.hasNext()) {
					FileItemStream item = iter.next();
					String name = item.getFieldName();
					logger.info("name: " + name);
					InputStream stream = item.openStream();
	
					if (item.isFormField()) {
						if (name.equals("captureLocation")) {
							String captureLocation = Streams.asString(stream);
							path = captureLocation;
							// The canonical directory plus a trailing separator is the prefix
							// every saved path must start with. This stops names such as "../x"
							// from leaving the directory.
							folder = new File(captureLocation).getCanonicalPath() + File.separator;
							logger.info("path: " + path);
						} else if (name.equals("recFileName")) {
							String recFileName = Streams.asString(stream);
							// An empty name becomes a generated timestamp name, so a name is
							// always appended to path.
							if (recFileName.length() <= 0) {
								// no name given: auto-generate one
								path += getAutogenerateFileName() + getFileExt();
							} else {
								// keep the extension given with the name
								if (recFileName.indexOf(".") != -1) {
									// A name that contains any dot is kept as is, and no extension
									// is added to it.
									path += recFileName;
								} else {
									path += recFileName + getFileExt();
								}

							}
                            logger.info("path: " + path);
						} else { // name.equals("redDest")
							// Every form field other than the two names above lands here and may
							// overwrite audioFormat.
							String redDest = Streams.asString(stream);
							logger.info("redDest: " + redDest);
							// Keeps the text from the last dot onward, dot included: "out/msg.wav"
							// gives ".wav". A value with no dot leaves audioFormat unchanged.
							if (redDest.lastIndexOf(".") != -1)
								audioFormat = redDest.substring(redDest.lastIndexOf("."),
										redDest.length());
							logger.info("audioFormat: " + audioFormat);
						}
					} else { // try to save file
						// Path is the location string joined directly to the name, with no
						// separator added. "/rec/" + "a.vox" gives "/rec/a.vox", which passes.
						// "/rec" + "a.vox" gives "/reca.vox", which fails the prefix test. Without
						// a recFileName field, path equals the directory itself and also fails.
						if (path.length() > 0 && folder != null && new File(path).getCanonicalPath().startsWith(folder)) {
							logger.info("Process the input stream");
							byte[] buffer = new byte[4096];
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							int len;
							// The whole upload is buffered in memory, 4096 bytes per read, before
							// anything is written.
							while ((len = stream.read(buffer, 0, buffer.length)) != -1) {
								bos.write(buffer, 0, len);
							}
							byte[] data = bos.toByteArray();
							bos.close();
							// This sets the field, not the block-local name above. It is set
							// before the write, so it holds the path even if saveFile then fails.
							recFileName = path;
							saveFile(data, path);
						} else {
                            logger.error("result = FAILURE");
							result = "FAILURE";
						}
					}
					stream.close();
				}// while (iter.hasNext())
			} catch (Exception e) {
                logger.error("GVADS:Error in MultiPartHTTPRequestProcessor:"
                        + e.getMessage());
				// Any exception ends the loop, and files already written stay on disk.
				result = "FAILURE";
			}
		}
		logger.info("RecordCapturingBackendProcessor.parseRequest() out");
	}

	/*
	 * This method saves the file into harddrive
	 */
	public void saveFile(byte[] data, String path) {
		logger.info("RecordCapturingBackendProcessor.saveFile(path: '" + path 
				+ "') in");
		
		// Write the given data to File 'path'
		FileOutputStream fileOutputStream = null;
		try {
			File file = new File(path);
			
			// Missing parent directories are created first. A bare file name has no parent and is
			// written relative to the working directory.
			File dirs = file.getParentFile();
			if (dirs != null && !dirs.exists()) {
				dirs.mkdirs();
			}
			
			fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(data);
		} catch (Exception e) {
            logger.error("GVADS:Error in MultiPartHTTPRequestProcessor:"
                    + e.getMessage(), e);
			result = "FAILURE";
		} finally {
		    // Closing happens whether or not the write succeeded. A failed close is only logged
		    // and does not change result.
		    if (fileOutputStream != null) {
    		    try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    logger.warn("Failed to close file output stream", e);
                }
		    }
		}
		logger.info("RecordCapturingBackendProcessor.saveFile() out");
	}

	/*
	 * This method gets the auto-generate filename
	 */
	String getAutogenerateFileName() {
		logger.info("RecordCapturingBackendProcessor.getAutogenerateFileName() in");
		
		String year = "";
		String month = "";
		String date = "";
		String hour = "";
		String min = "";
		String sec = "";
		String millisec = "";
		String random = "";
		Random randomGenerator = new Random();
		DecimalFormat Dec2formatter = new DecimalFormat("00");
		DecimalFormat Dec4formatter = new DecimalFormat("0000");
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		DecimalFormat Dec10formatter = new DecimalFormat("0000000000");

		// The result looks like "recording-YYYY-MM-DD-HH-mm-ss-ms-random" and has no extension.
		String fileName = "recording-";
		year = Dec4formatter.format(cal.get(Calendar.YEAR));
		fileName += year + "-";
		// Calendar months are zero-based, so January (0) is written as "01".
		month = Dec2formatter.format(cal.get(Calendar.MONTH) + 1);
		fileName += month + "-";
		date = Dec2formatter.format(cal.get(Calendar.DAY_OF_MONTH));
		fileName += date + "-";
		hour = Dec2formatter.format(cal.get(Calendar.HOUR_OF_DAY));
		fileName += hour + "-";
		min = Dec2formatter.format(cal.get(Calendar.MINUTE));
		fileName += min + "-";
		sec = Dec2formatter.format(cal.get(Calendar.SECOND));
		fileName += sec + "-";
		// "00" pads to at least two digits, so 5 ms gives "05" and 123 ms gives "123".
		millisec = Dec2formatter.format(cal.get(Calendar.MILLISECOND));
		fileName += millisec + "-";
		// The random part is zero-padded to ten digits, so 42 gives "0000000042".
		random = Dec10formatter.format(Math.abs(randomGenerator.nextInt()));
		fileName += random;
		logger.info("fileName: " + fileName);
		logger.info("RecordCapturingBackendProcessor.getAutogenerateFileName() out");
		return fileName;
	}

	/*
	 * This method gets the file extension
	 */
	String getFileExt() {
		logger.info("RecordCapturingBackendProcessor.getFileExt() in");
		
		String fileExt = ".vox"; // Default
		
		// audioFormat is non-empty only once a redDest value containing a dot has been read.
		if (audioFormat.length() > 0) {
			fileExt = audioFormat;
		}
		logger.info("fileExt: " + fileExt);
		
		logger.info("RecordCapturingBackendProcessor.getFileExt() out");
		return fileExt;
	}
}
